/* Ipek view runtime (contract 2). It runs first in a data dashboard's sandboxed frame, before the
 * dashboard's javascript(), and gives that script the `ipek` object and, on each render, the `v` object.
 * The trusted page (ipek-host.js) sends it the page, its URL parameters and the datasets the page lists
 * on the ipek-dashboard-view-v1 channel; it draws the page and answers with what it drew, the errors and
 * warnings, and the viewer's navigations, links and actions. It loads nothing itself.
 * Each //@api line names one part of the API that get_dashboard_style_guide (section view) publishes. */
(function () {
  'use strict';

  // The API, in the order the style guide lists it:
  //@api ipek.dashboard({ pages: { pageId: { data: ['datasetId'], render: function (v) { return v.h(...); } } } }) — registers one render function per declared page and the datasets each reads; call it once
  //@api v.context — { mode: 'app' | 'site' | 'preview', canAct, page, title, locale, timeZone }; canAct is true only in the app
  //@api v.h(tag, props, children) — an element; props holds attributes, class, key and on: { event: fn }; children are nodes, strings (always text), numbers, arrays or null
  //@api v.svg(tag, props, children) — an SVG element, built like v.h
  //@api v.rows(datasetId) — the rows of a dataset the page lists in data: frozen objects with _id, _route and the columns
  //@api v.index(datasetId, column) — the dataset's rows grouped by the text of one column: { value: [rows] }
  //@api v.param(name, fallback) — the first value of a URL parameter, or fallback
  //@api v.params(name) — every value of a URL parameter, as an array
  //@api v.set({ name: value }) — changes URL parameters of this page and redraws it (null or '' removes one; an array sets several values); replaces the history entry
  //@api v.go(page, params) — opens a page with these URL parameters; adds a history entry, so Back returns
  //@api v.link(target, label) — a link to { page, params } or to a row's _route ("person?id=7"), opened like v.go
  //@api v.externalLink(url, label) — a link that opens url in the browser, only when url is exactly a value of a URL column of a dataset the page loaded, an https URL on a declared host; otherwise plain text and a warning
  //@api v.image(dataUrl, alt, props) — an img showing an IMAGE column value (a data:image URL); null for anything else
  //@api v.chips(name, options, fallback) — one chip per [value, label] option; the chosen one is parameter name (fallback when unset)
  //@api v.select(name, options, fallback) — a select over [value, label] options that sets parameter name
  //@api v.search(name, { placeholder }) — a search field that sets parameter name as the viewer types (debounced)
  //@api v.matches(rows, query, columns) — the rows whose columns (default: all) contain every word of query, ignoring case and accents
  //@api v.sortHeader(column, label, param) — a table header cell that sorts by column through parameter param (default 'sort'), ascending then descending
  //@api v.sort(rows, { param, fallback }) — the rows sorted by parameter param (default 'sort'), a column name with '-' in front for descending; fallback when unset
  //@api v.paginate(rows, { size, param }) — { rows, total, offset, pager() }: size rows (default 50) from the offset in parameter param (default 'offset'); pager() draws Previous / Next, or null when one page holds them all
  //@api v.format.instant(value) — date and time of an INSTANT value in the viewer's locale and time zone
  //@api v.format.date(value) — the date alone
  //@api v.format.relative(value) — how long ago or from now, such as "3 hours ago"
  //@api v.format.number(value, digits) — a number with at most digits decimals (default 2)
  //@api v.format.money(value, currency) — an amount in a currency code such as 'EUR' (default 'USD')
  //@api v.format.percent(fraction, digits) — 0.42 as "42%"
  //@api v.format.duration(milliseconds) — a length of time such as "2h 5m" or "45s"
  //@api v.actionForm(actionId, { fields, freshData }, children) — a form whose submit buttons run the dashboard action through Ipek with every named field, fields and the pressed button's name/value; disabled ("Runs in the Ipek app") outside the app
  //@api v.actionButton(actionId, label, { fields, freshData }) — a form with one button that runs the action, as v.actionForm
  //@api v.onCleanup(fn) — runs fn before the next render (stop timers and listeners there)

  var CHANNEL = 'ipek-dashboard-view-v1';
  var SVG = 'http://www.w3.org/2000/svg';
  var REFUSED_TAGS = /^(script|iframe|frame|object|embed|link|meta|base)$/i;
  var REFUSED_ATTRIBUTES = /^(on.*|href|src|srcset|action|formaction|xlink:href)$/i;
  // The dashboard's script starts on the line after this runtime's last line.
  var lineOffset = document.currentScript ? document.currentScript.text.split('\n').length : 0;
  var definition = null;
  var state = null;
  var store = {};
  var errors = [];
  var warnings = [];
  var cleanups = [];
  var rendering = false;

  function send(message) {
    message.channel = CHANNEL;
    parent.postMessage(message, '*');
  }

  function fail(kind, error) {
    var line = error && (error.line || error.lineno);
    var message = String((error && error.message) || error);
    if (line > lineOffset) message += ' (line ' + (line - lineOffset) + ' of javascript())';
    errors.push({ kind: (error && error.ipekKind) || kind, message: message });
    if (!rendering && state) send({ type: 'errors', errors: errors.splice(0) });
  }

  // The engine withholds the text and line of an error outside a render or handler in the opaque frame.
  window.addEventListener('error', function (event) {
    fail('script', event.lineno ? { message: event.message, line: event.lineno }
      : 'javascript() failed outside a render function or event handler (for example a syntax error); the sandboxed frame does not show where.');
  });
  window.addEventListener('unhandledrejection', function (event) { fail('promise', event.reason); });

  // Strings are always text: the HTML-string APIs throw.
  function refuse(name) {
    return function () { throw new Error(name + ' is not available in a dashboard view: build elements with v.h.'); };
  }
  ['innerHTML', 'outerHTML'].forEach(function (name) {
    var property = Object.getOwnPropertyDescriptor(Element.prototype, name);
    if (property) Object.defineProperty(Element.prototype, name, { get: property.get, set: refuse(name) });
  });
  Element.prototype.insertAdjacentHTML = refuse('insertAdjacentHTML');
  document.write = document.writeln = refuse('document.write');
  window.DOMParser = refuse('DOMParser');

  function slice(list) { return Array.prototype.slice.call(list); }

  function append(parent, child) {
    if (child == null || child === false || child === true) return;
    if (Array.isArray(child)) return child.forEach(function (item) { append(parent, item); });
    parent.appendChild(child instanceof Node ? child : document.createTextNode(String(child)));
  }

  function listen(element, type, handler) {
    element.addEventListener(type, function (event) {
      try { return handler.call(this, event); } catch (error) { fail('handler', error); }
    });
  }

  function element(tag, props, children, namespace) {
    if (REFUSED_TAGS.test(tag)) throw new Error('<' + tag + '> elements cannot be created in a dashboard view.');
    var node = namespace ? document.createElementNS(namespace, tag) : document.createElement(tag);
    Object.keys(props || {}).forEach(function (name) {
      var value = props[name];
      if (value == null || value === false) return;
      if (name === 'on') return Object.keys(value).forEach(function (type) { listen(node, type, value[type]); });
      if (name === 'key') return node.setAttribute('data-ipek-key', String(value));
      if (REFUSED_ATTRIBUTES.test(name)) {
        throw new Error('The ' + name + ' attribute is refused: use props.on, v.link, v.externalLink or v.image.');
      }
      node.setAttribute(name === 'className' ? 'class' : name, value === true ? '' : String(value));
    });
    append(node, children);
    if (props && props.value != null && /^(input|select|textarea)$/i.test(tag)) node.value = String(props.value);
    return node;
  }

  function values(value) {
    return (Array.isArray(value) ? value : [value]).map(String);
  }

  /** { name: value } with null, undefined or '' removing the name. */
  function merge(params, changes) {
    var next = {};
    Object.keys(params).forEach(function (name) { next[name] = params[name]; });
    Object.keys(changes || {}).forEach(function (name) {
      var value = changes[name];
      if (value == null || value === '') delete next[name]; else next[name] = values(value);
    });
    return next;
  }

  function normalize(text) {
    var value = String(text == null ? '' : text);
    if (value.normalize) value = value.normalize('NFKD').replace(/[\u0300-\u036f]/g, '');
    return value.toLowerCase();
  }

  function compare(a, b) {
    if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
    if (typeof a === 'number' && typeof b === 'number') return a - b;
    return String(a).localeCompare(String(b), undefined, { numeric: true, sensitivity: 'base' });
  }

  function options(list) {
    return list.map(function (entry) { return Array.isArray(entry) ? entry : [entry, entry]; });
  }

  function dateText(value, style) {
    if (value == null || value === '') return '';
    var date = new Date(value);
    if (isNaN(date.getTime())) return String(value);
    try {
      style.timeZone = state.context.timeZone || undefined;
      return new Intl.DateTimeFormat(state.context.locale || undefined, style).format(date);
    } catch (error) {
      return date.toISOString();
    }
  }

  function numberText(value, style) {
    if (value == null || value === '' || isNaN(Number(value))) return value == null ? '' : String(value);
    try {
      return new Intl.NumberFormat(state.context.locale || undefined, style).format(Number(value));
    } catch (error) {
      return String(value);
    }
  }

  var format = {
    instant: function (value) { return dateText(value, { dateStyle: 'medium', timeStyle: 'short' }); },
    date: function (value) { return dateText(value, { dateStyle: 'medium' }); },
    relative: function (value) {
      var seconds = (new Date(value).getTime() - Date.now()) / 1000;
      if (value == null || isNaN(seconds)) return value == null ? '' : String(value);
      var units = [['year', 31536000], ['month', 2592000], ['week', 604800], ['day', 86400], ['hour', 3600], ['minute', 60], ['second', 1]];
      var unit = units.filter(function (entry) { return Math.abs(seconds) >= entry[1]; })[0] || units[6];
      var count = Math.round(seconds / unit[1]);
      try {
        return new Intl.RelativeTimeFormat(state.context.locale || undefined, { numeric: 'auto' }).format(count, unit[0]);
      } catch (error) {
        return count < 0 ? -count + ' ' + unit[0] + 's ago' : 'in ' + count + ' ' + unit[0] + 's';
      }
    },
    number: function (value, digits) { return numberText(value, { maximumFractionDigits: digits == null ? 2 : digits }); },
    money: function (value, currency) { return numberText(value, { style: 'currency', currency: currency || 'USD' }); },
    percent: function (value, digits) { return numberText(value, { style: 'percent', maximumFractionDigits: digits || 0 }); },
    duration: function (milliseconds) {
      if (milliseconds == null || isNaN(Number(milliseconds))) return '';
      var rest = Math.round(Math.abs(Number(milliseconds)) / 1000);
      var parts = [['d', 86400], ['h', 3600], ['m', 60], ['s', 1]].map(function (unit) {
        var count = Math.floor(rest / unit[1]);
        rest -= count * unit[1];
        return count ? count + unit[0] : '';
      }).filter(Boolean);
      return parts.slice(0, 2).join(' ') || '0s';
    }
  };

  /** The `v` object for one render of [page], which may read the datasets in [allowed]. */
  function view(page, allowed) {
    var params = state.params;
    var indexes = {};
    var urlValues = null;

    function go(target, next, replace) {
      send({ type: 'navigate', page: target, params: merge({}, next), replace: replace });
    }

    function rows(id) {
      if (allowed.indexOf(id) < 0) {
        var error = new Error("Page '" + page + "' reads dataset '" + id + "' without listing it in data: [...].");
        error.ipekKind = 'data';
        throw error;
      }
      return store[id] || [];
    }

    function isDataUrl(url) {
      if (!urlValues) {
        urlValues = {};
        state.catalog.datasets.filter(function (dataset) { return allowed.indexOf(dataset.id) >= 0; }).forEach(function (dataset) {
          dataset.columns.filter(function (column) { return column.type === 'URL'; }).forEach(function (column) {
            (store[dataset.id] || []).forEach(function (row) { if (row[column.name]) urlValues[row[column.name]] = true; });
          });
        });
      }
      return urlValues[url] === true;
    }

    var v = {
      context: state.context,
      format: format,
      h: function (tag, props, children) { return element(tag, props, children); },
      svg: function (tag, props, children) { return element(tag, props, children, SVG); },
      rows: rows,
      index: function (id, column) {
        var key = id + '\u0000' + column;
        if (!indexes[key]) {
          indexes[key] = {};
          rows(id).forEach(function (row) { (indexes[key][String(row[column])] = indexes[key][String(row[column])] || []).push(row); });
        }
        return indexes[key];
      },
      param: function (name, fallback) {
        var list = params[name];
        return list && list.length ? list[0] : (fallback === undefined ? null : fallback);
      },
      params: function (name) { return (params[name] || []).slice(); },
      set: function (changes) { go(page, merge(params, changes), true); },
      go: function (target, next) { go(target, next, false); },
      link: function (target, label) {
        if (typeof target === 'string') {
          var query = new URLSearchParams(target.split('?')[1] || '');
          target = { page: target.split('?')[0], params: {} };
          query.forEach(function (value, name) { (target.params[name] = target.params[name] || []).push(value); });
        }
        var link = element('a', { class: 'link', on: { click: function (event) { event.preventDefault(); v.go(target.page, target.params); } } }, label);
        link.href = '#';
        return link;
      },
      externalLink: function (url, label) {
        var host = /^https:\/\/([^/?#:@]+)/i.exec(String(url));
        if (!isDataUrl(url) || !host || (state.context.externalLinkHosts || []).indexOf(host[1].toLowerCase()) < 0) {
          warnings.push({ kind: 'link', message: 'v.externalLink(' + String(url).slice(0, 200) + ') does not open: it is not a URL column value of a dataset this page loaded, on a host the declaration lists.' });
          return element('span', null, label == null ? url : label);
        }
        var link = element('a', { class: 'link', 'data-ipek-link': true, rel: 'noopener noreferrer', on: { click: function (event) { event.preventDefault(); send({ type: 'open', url: url }); } } }, label == null ? url : label);
        link.href = url;
        return link;
      },
      image: function (source, alt, props) {
        if (!/^data:image\/(png|jpeg|gif|webp);base64,/.test(String(source))) return null;
        var image = element('img', props, null);
        image.setAttribute('alt', alt == null ? '' : String(alt));
        image.src = source;
        return image;
      },
      chips: function (name, list, fallback) {
        var current = v.param(name, fallback);
        return element('div', { class: 'filters' }, options(list).map(function (option) {
          var chosen = String(option[0]) === current;
          return element('button', {
            type: 'button', class: chosen ? 'chip accent' : 'chip', key: 'chip:' + name + ':' + option[0], 'aria-current': chosen ? 'true' : null,
            on: { click: function () { var change = {}; change[name] = option[0]; v.set(change); } }
          }, option[1]);
        }));
      },
      select: function (name, list, fallback) {
        return element('label', { class: 'field' }, element('select', {
          key: 'select:' + name, value: v.param(name, fallback),
          on: { change: function (event) { var change = {}; change[name] = event.target.value; v.set(change); } }
        }, options(list).map(function (option) { return element('option', { value: option[0] }, option[1]); })));
      },
      search: function (name, settings) {
        var timer = null;
        return element('label', { class: 'field' }, element('input', {
          type: 'search', key: 'search:' + name, value: v.param(name, ''), placeholder: settings && settings.placeholder,
          on: {
            input: function (event) {
              clearTimeout(timer);
              timer = setTimeout(function () { var change = {}; change[name] = event.target.value; v.set(change); }, 200);
            }
          }
        }));
      },
      matches: function (list, query, columns) {
        var words = normalize(query).split(/\s+/).filter(Boolean);
        if (!words.length) return list.slice();
        return list.filter(function (row) {
          var text = normalize((columns || Object.keys(row)).map(function (column) { return row[column]; }).join(' '));
          return words.every(function (word) { return text.indexOf(word) >= 0; });
        });
      },
      sortHeader: function (column, label, param) {
        var name = param || 'sort', current = v.param(name);
        var change = {};
        change[name] = current === column ? '-' + column : column;
        var link = element('a', {
          class: 'link', key: 'sort:' + name + ':' + column, on: { click: function (event) { event.preventDefault(); v.set(change); } }
        }, [label == null ? column : label, current === column ? ' \u2191' : current === '-' + column ? ' \u2193' : '']);
        link.href = '#';
        return element('th', { 'aria-sort': current === column ? 'ascending' : current === '-' + column ? 'descending' : null }, link);
      },
      sort: function (list, settings) {
        var key = v.param((settings && settings.param) || 'sort', settings && settings.fallback);
        if (!key) return list.slice();
        var column = key.replace(/^-/, ''), sign = key.charAt(0) === '-' ? -1 : 1;
        return list.map(function (row, index) { return [row, index]; }).sort(function (a, b) {
          return sign * compare(a[0][column], b[0][column]) || a[1] - b[1];
        }).map(function (pair) { return pair[0]; });
      },
      paginate: function (list, settings) {
        var size = (settings && settings.size) || 50, name = (settings && settings.param) || 'offset';
        var offset = Math.max(0, parseInt(v.param(name, '0'), 10) || 0);
        if (offset >= list.length) offset = Math.max(0, Math.floor((list.length - 1) / size) * size);
        function move(target) {
          return function () { var change = {}; change[name] = target > 0 ? String(target) : null; v.set(change); };
        }
        return {
          rows: list.slice(offset, offset + size), total: list.length, offset: offset,
          pager: function () {
            if (list.length <= size) return null;
            return element('div', { class: 'row' }, [
              element('button', { type: 'button', class: 'pager', key: 'pager:' + name + ':prev', disabled: offset === 0, on: { click: move(offset - size) } }, 'Previous'),
              element('span', { class: 'dim' }, (offset + 1) + '\u2013' + Math.min(offset + size, list.length) + ' of ' + list.length),
              element('button', { type: 'button', class: 'pager', key: 'pager:' + name + ':next', disabled: offset + size >= list.length, on: { click: move(offset + size) } }, 'Next')
            ]);
          }
        };
      },
      actionForm: function (actionId, settings, children) {
        settings = settings || {};
        var form = element('form', { class: settings.class }, children);
        function submit(button) {
          var fields = {};
          function add(name, value) { (fields[name] = fields[name] || []).push(String(value)); }
          slice(form.elements).forEach(function (field) {
            if (!field.name || field.disabled || /^(submit|button|reset|image|file)$/.test(field.type)) return;
            if (/^(checkbox|radio)$/.test(field.type) && !field.checked) return;
            if (field.type === 'select-multiple') return slice(field.selectedOptions).forEach(function (option) { add(field.name, option.value); });
            add(field.name, field.value);
          });
          if (button && button.name) add(button.name, button.value);
          Object.keys(settings.fields || {}).forEach(function (name) { values(settings.fields[name]).forEach(function (value) { add(name, value); }); });
          send({ type: 'action', id: actionId, fields: fields, freshData: settings.freshData === true });
        }
        // Only a real click or Enter press runs the action; a script's click or submit() does not.
        listen(form, 'click', function (event) {
          var button = event.target.closest && event.target.closest('button,input[type=submit]');
          if (!button || button.type !== 'submit' || button.form !== form) return;
          event.preventDefault();
          if (event.isTrusted && state.context.canAct) submit(button);
        });
        listen(form, 'keydown', function (event) {
          if (event.key !== 'Enter' || event.target.tagName !== 'INPUT') return;
          event.preventDefault();
          if (event.isTrusted && state.context.canAct) submit(null);
        });
        listen(form, 'submit', function (event) { event.preventDefault(); });
        if (!state.context.canAct) {
          slice(form.querySelectorAll('button,input[type=submit]')).forEach(function (button) {
            button.disabled = true;
            button.title = 'Runs in the Ipek app';
          });
        }
        return form;
      },
      actionButton: function (actionId, label, settings) {
        return v.actionForm(actionId, settings, element('button', { type: 'submit', class: 'action' }, label));
      },
      onCleanup: function (handler) { cleanups.push(handler); }
    };
    return v;
  }

  /** With no registered pages, every dataset is drawn as a searchable, sortable table. */
  function defaultPage(v) {
    return v.h('main', { class: 'page' }, [
      v.h('h1', { class: 'title' }, v.context.title),
      v.h('div', { class: 'filters' }, v.search('q', { placeholder: 'Search' })),
      state.catalog.datasets.map(function (dataset) {
        var names = dataset.columns.map(function (column) { return column.name; });
        var sort = 'sort-' + dataset.id;
        var list = v.paginate(v.sort(v.matches(v.rows(dataset.id), v.param('q', ''), names), { param: sort }), { param: 'offset-' + dataset.id });
        return v.h('section', { class: 'section' }, [
          v.h('h2', { class: 'subtitle' }, dataset.title || dataset.id),
          v.h('div', { class: 'tablewrap' }, v.h('table', { class: 'table' }, [
            v.h('thead', null, v.h('tr', null, names.map(function (name) { return v.sortHeader(name, name, sort); }))),
            v.h('tbody', null, list.rows.map(function (row) {
              return v.h('tr', { key: dataset.id + ':' + row._id }, dataset.columns.map(function (column) {
                return v.h('td', { class: /^(NUMBER|INTEGER)$/.test(column.type) ? 'num' : null }, cell(v, column, row[column.name]));
              }));
            }))
          ])),
          list.pager()
        ]);
      }),
      state.catalog.unavailable.map(function (dataset) {
        return v.h('div', { class: 'missing' }, (dataset.title || dataset.id) + ' is unavailable: ' + dataset.reason);
      })
    ]);
  }

  function cell(v, column, value) {
    if (value == null) return '';
    if (column.type === 'IMAGE') return v.image(value, column.name, { style: 'max-height:48px' });
    if (column.type === 'URL') return v.externalLink(value, value);
    if (column.type === 'INSTANT') return v.format.instant(value);
    if (column.type === 'NUMBER' || column.type === 'INTEGER') return v.format.number(value);
    return String(value);
  }

  /** Typed text, checked boxes, focus and open details of keyed elements, to carry over a redraw. */
  function saveKeyed() {
    var saved = {};
    slice(document.body.querySelectorAll('[data-ipek-key]')).forEach(function (node) {
      var focusable = [node].concat(slice(node.querySelectorAll('a,button,input,select,textarea,summary')));
      saved[node.getAttribute('data-ipek-key')] = {
        fields: focusable.filter(isField).map(function (field) { return [field.value, field.checked]; }),
        open: detailsOf(node).map(function (details) { return details.open; }),
        focus: focusable.indexOf(document.activeElement),
        selection: isField(document.activeElement) ? [document.activeElement.selectionStart, document.activeElement.selectionEnd] : null
      };
    });
    return saved;
  }

  function restoreKeyed(saved) {
    slice(document.body.querySelectorAll('[data-ipek-key]')).forEach(function (node) {
      var old = saved[node.getAttribute('data-ipek-key')];
      if (!old) return;
      var focusable = [node].concat(slice(node.querySelectorAll('a,button,input,select,textarea,summary')));
      var fields = focusable.filter(isField);
      if (fields.length === old.fields.length) {
        fields.forEach(function (field, index) { field.value = old.fields[index][0]; field.checked = old.fields[index][1]; });
      }
      detailsOf(node).forEach(function (details, index) { if (index < old.open.length) details.open = old.open[index]; });
      var focused = focusable[old.focus];
      if (focused) {
        focused.focus();
        try { if (old.selection) focused.setSelectionRange(old.selection[0], old.selection[1]); } catch (error) { /* not a text field */ }
      }
    });
  }

  function isField(node) { return !!node && /^(INPUT|SELECT|TEXTAREA)$/.test(node.tagName); }

  function detailsOf(node) {
    return [node].concat(slice(node.querySelectorAll('details'))).filter(function (item) { return item.tagName === 'DETAILS'; });
  }

  function draw() {
    cleanups.splice(0).forEach(function (handler) {
      try { handler(); } catch (error) { fail('cleanup', error); }
    });
    rendering = true;
    warnings = [];
    var page = state.page;
    var registered = definition && definition.pages[page];
    var needs = definition ? (registered ? registered.data : []) : state.catalog.datasets.map(function (dataset) { return dataset.id; });
    var missing = needs.filter(function (id) { return !store[id]; }).map(function (id) {
      return state.catalog.unavailable.filter(function (dataset) { return dataset.id === id; })[0] ||
        { id: id, reason: 'data() returned no dataset with this id.' };
    });
    var started = Date.now();
    var tree = null;
    if (definition && !registered) {
      fail('register', new Error("javascript() registers no render function for page '" + page + "'."));
    } else if (missing.length) {
      tree = element('div', { class: 'missing' }, missing.map(function (dataset) {
        return element('p', null, 'This page needs ' + (dataset.title || dataset.id) + ', which is unavailable: ' + dataset.reason);
      }));
    } else {
      try {
        tree = (registered ? registered.render : defaultPage)(view(page, needs));
      } catch (error) {
        fail('render', error);
        tree = element('div', { class: 'missing' }, 'This page could not be drawn.');
      }
    }
    var saved = saveKeyed();
    document.body.textContent = '';
    try { append(document.body, tree); } catch (error) { fail('render', error); }
    restoreKeyed(saved);
    rendering = false;
    var nodes = document.body.getElementsByTagName('*').length;
    send({
      type: 'rendered',
      ms: Date.now() - started,
      nodes: nodes,
      datasets: needs,
      unavailable: (definition ? missing : state.catalog.unavailable).map(function (dataset) { return dataset.id; }),
      registeredPages: definition ? Object.keys(definition.pages) : [],
      errors: errors.splice(0),
      warnings: warnings,
      dump: state.context.mode === 'preview'
        ? { nodes: nodes, text: document.body.textContent, html: document.body.innerHTML }
        : null
    });
  }

  window.addEventListener('message', function (event) {
    var message = event.data;
    if (event.source !== parent || !message || message.channel !== CHANNEL || message.type !== 'render') return;
    if (message.reset) store = {};
    Object.keys(message.data || {}).forEach(function (id) {
      store[id] = Object.freeze((message.data[id] || []).map(Object.freeze));
    });
    state = message;
    draw();
  });

  document.addEventListener('DOMContentLoaded', function () {
    var pages = null;
    if (definition) {
      pages = {};
      Object.keys(definition.pages).forEach(function (page) { pages[page] = definition.pages[page].data; });
    }
    send({ type: 'ready', pages: pages });
  });

  window.ipek = Object.freeze({
    dashboard: function (settings) {
      try {
        if (definition) throw new Error('ipek.dashboard was called more than once.');
        var pages = settings && settings.pages;
        if (!pages || typeof pages !== 'object') throw new Error('ipek.dashboard needs { pages: { pageId: { data, render } } }.');
        var checked = {};
        Object.keys(pages).forEach(function (page) {
          var entry = pages[page] || {};
          if (typeof entry.render !== 'function') throw new Error("Page '" + page + "' has no render function.");
          var data = entry.data || [];
          if (!Array.isArray(data) || data.some(function (id) { return typeof id !== 'string'; })) {
            throw new Error("Page '" + page + "' must list its datasets as data: ['datasetId', ...].");
          }
          checked[page] = { data: data.slice(), render: entry.render };
        });
        definition = { pages: checked };
      } catch (error) {
        fail('register', error);
      }
    }
  });
}());
