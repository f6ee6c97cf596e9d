/* Ipek publication runtime for published dashboard pages without a script of their own.
 * A published page lists every row of each collection in default order; this script applies the
 * page's query (q, filters, variants, sort, dir, offset) in the browser the way the desktop app does
 * on its server: search terms must all occur in an item's search text, OR within a filter group and
 * AND across groups, membership metrics must be positive, sort with unknown values last and ids as
 * the tie-break, then one page of pageSize items. It loads nothing and sends nothing. */
(function () {
  'use strict';

  var TOKEN = /^[A-Za-z0-9_.:-]{1,80}$/;

  function normalizeSearch(text) {
    var value = String(text || '');
    if (value.normalize) value = value.normalize('NFKD').replace(/[\u0300-\u036f]/g, '');
    return value.toLowerCase().trim().split(/\s+/).filter(function (part) { return part.length > 0; }).join(' ');
  }

  function readQuery(search) {
    var params = {};
    String(search || '').replace(/^\?/, '').split('&').forEach(function (pair) {
      if (!pair) return;
      var index = pair.indexOf('=');
      var key = decode(index < 0 ? pair : pair.slice(0, index));
      var value = index < 0 ? '' : decode(pair.slice(index + 1));
      (params[key] = params[key] || []).push(value);
    });
    return params;
  }

  function decode(part) {
    try { return decodeURIComponent(part.replace(/\+/g, ' ')); } catch (error) { return ''; }
  }

  function writeQuery(params) {
    var parts = [];
    Object.keys(params).sort().forEach(function (key) {
      params[key].forEach(function (value) { parts.push(encodeURIComponent(key) + '=' + encodeURIComponent(value)); });
    });
    return parts.length ? '?' + parts.join('&') : '';
  }

  /** A link to this page with [params]; with none, the page itself without a query. */
  function pageHref(params) {
    return writeQuery(params) || window.location.pathname.split('/').pop() || './';
  }

  function first(params, key) {
    var values = params[key];
    return values && values.length ? values[0] : null;
  }

  function list(attribute) {
    return String(attribute || '').split(',').filter(function (entry) { return entry.length > 0; });
  }

  /** The declared shape of one collection region, read from its data-ipek-* attributes. */
  function specOf(root) {
    var sorts = {};
    list(root.getAttribute('data-ipek-sorts')).forEach(function (entry) {
      var parts = entry.split(':');
      sorts[parts[0]] = { key: parts[0], kind: parts[1], dir: parts[2] === 'desc' ? 'desc' : 'asc', selector: parts[3] || null };
    });
    var variants = {};
    list(root.getAttribute('data-ipek-variants')).forEach(function (entry) {
      var id = entry.slice(0, entry.indexOf('='));
      var rest = entry.slice(entry.indexOf('=') + 1);
      variants[id] = { values: rest.slice(0, rest.lastIndexOf('#')).split('|'), defaultValue: rest.slice(rest.lastIndexOf('#') + 1) };
    });
    var membership = list(root.getAttribute('data-ipek-membership')).map(function (entry) {
      var parts = entry.split(':');
      return { metric: parts[1], selector: parts[2] };
    });
    return {
      id: root.getAttribute('data-ipek-collection'),
      pageSize: Math.max(1, parseInt(root.getAttribute('data-ipek-page-size'), 10) || 1),
      filters: list(root.getAttribute('data-ipek-filters')),
      sorts: sorts,
      defaultSort: root.getAttribute('data-ipek-default-sort'),
      defaultDir: root.getAttribute('data-ipek-default-dir') === 'desc' ? 'desc' : 'asc',
      variants: variants,
      membership: membership
    };
  }

  /** The collection's view of the page query, with invalid parts dropped. */
  function selectionOf(spec, params) {
    var filters = {};
    spec.filters.forEach(function (key) {
      var seen = {};
      var values = (params[key] || []).filter(function (value) {
        if (!TOKEN.test(value) || seen[value]) return false;
        seen[value] = true;
        return true;
      }).slice(0, 50);
      if (values.length) filters[key] = values;
    });
    var variants = {};
    Object.keys(spec.variants).forEach(function (id) {
      var requested = first(params, id);
      var variant = spec.variants[id];
      variants[id] = requested !== null && variant.values.indexOf(requested) >= 0 ? requested : variant.defaultValue;
    });
    var requestedSort = spec.sorts[first(params, 'sort')] || null;
    var direction = requestedSort ? (String(first(params, 'dir') || '').toLowerCase() === 'desc' ? 'desc' : 'asc') : spec.defaultDir;
    var offset = parseInt(first(params, 'offset'), 10);
    return {
      search: String(first(params, 'q') || '').trim().slice(0, 200),
      filters: filters,
      variants: variants,
      sortKey: requestedSort ? requestedSort.key : spec.defaultSort,
      direction: direction,
      offset: isNaN(offset) || offset < 0 ? 0 : offset
    };
  }

  function sortValue(item, sort, selection) {
    var name = 'data-ipek-sort-' + sort.key;
    if (sort.kind === 'metric') name += '-' + selection.variants[sort.selector];
    if (!item.hasAttribute(name)) return null;
    var raw = item.getAttribute(name);
    if (sort.kind === 'text') return raw;
    var number = Number(raw);
    return isNaN(number) ? null : number;
  }

  function compare(a, b) { return a < b ? -1 : (a > b ? 1 : 0); }

  function apply(root, params) {
    var spec = specOf(root);
    var selection = selectionOf(spec, params);
    var items = Array.prototype.filter.call(root.querySelectorAll('[data-ipek-item]'), function (item) {
      return item.closest('[data-ipek-collection]') === root;
    });
    var terms = normalizeSearch(selection.search).split(' ').filter(function (term) { return term.length > 0; });
    var sort = spec.sorts[selection.sortKey];
    var matched = items.filter(function (item) {
      var text = item.getAttribute('data-ipek-search-text') || '';
      if (!terms.every(function (term) { return text.indexOf(term) >= 0; })) return false;
      var groupsMatch = Object.keys(selection.filters).every(function (key) {
        var tokens = String(item.getAttribute('data-ipek-filter-' + key) || '').split(/\s+/);
        return selection.filters[key].some(function (value) { return tokens.indexOf(value) >= 0; });
      });
      if (!groupsMatch) return false;
      return spec.membership.every(function (rule) {
        var value = Number(item.getAttribute('data-ipek-metric-' + rule.metric + '-' + selection.variants[rule.selector]) || 0);
        return value > 0;
      });
    });
    matched.sort(function (a, b) {
      var primary = 0;
      if (sort) {
        var av = sortValue(a, sort, selection);
        var bv = sortValue(b, sort, selection);
        if (av === null && bv === null) primary = 0;
        else if (av === null) primary = 1;
        else if (bv === null) primary = -1;
        else primary = selection.direction === 'desc' ? -compare(av, bv) : compare(av, bv);
      }
      return primary !== 0 ? primary : compare(a.getAttribute('data-ipek-id'), b.getAttribute('data-ipek-id'));
    });

    var pageSize = spec.pageSize;
    var lastPageOffset = matched.length ? Math.floor((matched.length - 1) / pageSize) * pageSize : 0;
    var offset = Math.min(selection.offset, lastPageOffset);
    items.forEach(function (item) { item.hidden = true; });
    matched.forEach(function (item, index) {
      if (item.parentNode) item.parentNode.appendChild(item);
      item.hidden = index < offset || index >= offset + pageSize;
      Array.prototype.forEach.call(item.querySelectorAll('[data-ipek-rank]'), function (rank) { rank.textContent = String(index + 1); });
    });
    Array.prototype.forEach.call(root.querySelectorAll('[data-ipek-variant-value]'), function (holder) {
      var pair = holder.getAttribute('data-ipek-variant-value');
      var selector = pair.slice(0, pair.indexOf(':'));
      holder.hidden = selection.variants[selector] !== pair.slice(pair.indexOf(':') + 1);
    });

    var count = root.querySelector('[data-ipek-result-count]');
    if (count) {
      count.textContent = matched.length === 0
        ? 'Showing 0 of ' + items.length
        : 'Showing ' + (offset + 1) + '\u2013' + Math.min(offset + pageSize, matched.length) + ' of ' + matched.length;
    }
    var empty = root.querySelector('[data-ipek-empty]');
    if (empty) empty.hidden = matched.length > 0;
    Array.prototype.forEach.call(document.querySelectorAll('[data-ipek-page-target]'), function (link) {
      if (link.getAttribute('data-ipek-page-target') !== spec.id) return;
      var previous = link.getAttribute('data-ipek-page-step') === 'previous';
      var target = previous ? Math.max(0, offset - pageSize) : offset + pageSize;
      link.hidden = previous ? offset === 0 : offset + pageSize >= matched.length;
      link.setAttribute('href', pageHref(withParam(params, 'offset', target > 0 ? String(target) : null)));
    });
    Array.prototype.forEach.call(document.querySelectorAll('[data-ipek-sort-target]'), function (link) {
      if (link.getAttribute('data-ipek-sort-target') !== spec.id) return;
      var key = link.getAttribute('data-ipek-sort-key');
      var declared = spec.sorts[key];
      if (!declared) return;
      var active = key === selection.sortKey;
      var direction = active ? (selection.direction === 'asc' ? 'desc' : 'asc') : declared.dir;
      link.setAttribute('data-ipek-sort-direction', direction);
      link.classList.toggle('accent', active);
      if (active) link.setAttribute('aria-current', 'true'); else link.removeAttribute('aria-current');
      var next = withParam(withParam(params, 'offset', null), 'sort', key);
      next.dir = [direction];
      if (key === spec.defaultSort && direction === spec.defaultDir) { delete next.sort; delete next.dir; }
      link.setAttribute('href', pageHref(next));
    });
    Array.prototype.forEach.call(document.querySelectorAll('[data-ipek-controls]'), function (form) {
      if (form.getAttribute('data-ipek-controls') !== spec.id) return;
      var explicit = selection.sortKey !== spec.defaultSort || selection.direction !== spec.defaultDir;
      if (form.elements.sort) form.elements.sort.value = explicit ? selection.sortKey : '';
      if (form.elements.dir) form.elements.dir.value = explicit ? selection.direction : '';
    });
    Array.prototype.forEach.call(document.querySelectorAll('[data-ipek-search-target]'), function (input) {
      if (input.getAttribute('data-ipek-search-target') === spec.id) input.value = selection.search;
    });
    Array.prototype.forEach.call(document.querySelectorAll('[data-ipek-filter-target]'), function (select) {
      if (select.getAttribute('data-ipek-filter-target') !== spec.id) return;
      var chosen = selection.filters[select.getAttribute('data-ipek-filter-key')];
      select.value = chosen ? chosen[0] : '';
    });
    Array.prototype.forEach.call(document.querySelectorAll('[data-ipek-variant-target]'), function (select) {
      if (select.getAttribute('data-ipek-variant-target') === spec.id) select.value = selection.variants[select.getAttribute('data-ipek-variant-key')];
    });
  }

  function withParam(params, key, value) {
    var copy = {};
    Object.keys(params).forEach(function (name) { copy[name] = params[name].slice(); });
    if (value === null) delete copy[key]; else copy[key] = [value];
    return copy;
  }

  function render(params) {
    Array.prototype.forEach.call(document.querySelectorAll('[data-ipek-collection]'), function (root) { apply(root, params); });
  }

  function navigate(params) {
    if (window.history && window.history.replaceState) {
      try { window.history.replaceState(null, '', pageHref(params)); } catch (error) { /* file pages may refuse */ }
    }
    render(params);
  }

  function start() {
    render(readQuery(window.location.search));
    document.addEventListener('click', function (event) {
      var link = event.target && event.target.closest ? event.target.closest('[data-ipek-sort-target],[data-ipek-page-target]') : null;
      if (!link) return;
      event.preventDefault();
      navigate(readQuery((link.getAttribute('href') || '').replace(/^[^?]*/, '')));
    });
    document.addEventListener('submit', function (event) {
      var form = event.target;
      if (!form || !form.hasAttribute || !form.hasAttribute('data-ipek-controls')) return;
      event.preventDefault();
      // A GET form replaces the whole query with its own fields; empty fields stand for defaults.
      var params = {};
      Array.prototype.forEach.call(form.elements, function (field) {
        if (!field.name || field.disabled || field.type === 'submit' || field.value === '') return;
        (params[field.name] = params[field.name] || []).push(field.value);
      });
      navigate(params);
    });
  }

  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start); else start();
}());
