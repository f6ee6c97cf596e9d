/* Ipek dashboard host (contract 2). DashboardPage inlines it into the trusted shell page of a data
 * dashboard (the app, previews and the published site). It reads the page's config (#ipek-config), loads
 * the data catalog, the view runtime and the dashboard's script and stylesheet, starts them in the
 * sandboxed frame #ipek-view and answers the frame on the ipek-dashboard-view-v1 channel: it hands over
 * the datasets a page lists, keeps the page and its parameters in the address, and brokers links and
 * actions through Ipek. Once a page is drawn it leaves the outcome in window.ipekPreviewResult, which
 * Ipek's view check reads. */
(function () {
  'use strict';

  var CHANNEL = 'ipek-dashboard-view-v1';
  var config = JSON.parse(document.getElementById('ipek-config').textContent);
  var urls = config.urls;
  var frame = document.getElementById('ipek-view');
  var catalog = null;
  // Undefined until the frame is ready; then the datasets of each registered page, or null for none.
  var pages;
  var loaded = {};
  var failed = {};
  var sent = {};
  var reset = false;
  var generation = 0;

  function resolve(url) { return new URL(url, location.href).href; }

  function fill(template, name, value) { return template.replace('{' + name + '}', encodeURIComponent(value)); }

  /** GET (or POST [body] as JSON) and read a JSON answer; a failed status throws the answer's message. */
  function request(url, body) {
    var init = body === undefined ? {} : { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body) };
    return fetch(resolve(url), init).then(function (response) {
      return response.json().catch(function () { return {}; }).then(function (json) {
        if (!response.ok) throw new Error(json.message || 'The dashboard could not be loaded (' + response.status + ').');
        return json;
      });
    });
  }

  function text(url) {
    if (!url) return Promise.resolve('');
    return fetch(resolve(url)).then(function (response) {
      if (!response.ok) throw new Error('This dashboard was updated. Reload.');
      return response.text();
    });
  }

  function say(message, kind) {
    var line = document.getElementById('ipek-message');
    line.textContent = message || '';
    line.className = kind || '';
  }

  function notice(message, kind) {
    var line = document.createElement('div');
    line.textContent = message;
    line.className = kind || 'warn';
    document.getElementById('ipek-notices').appendChild(line);
  }

  function post(message) {
    message.channel = CHANNEL;
    frame.contentWindow.postMessage(message, '*');
  }

  /** The page and parameters of the address; names starting with _ipek_ belong to Ipek. */
  function current() {
    var page = decodeURIComponent(location.pathname.split('/').pop());
    var params = {};
    new URLSearchParams(location.search).forEach(function (value, name) {
      if (name.indexOf('_ipek_') !== 0) (params[name] = params[name] || []).push(value);
    });
    return { page: config.pages.indexOf(page) >= 0 ? page : config.page, params: params };
  }

  function load(id) {
    if (loaded[id] || failed[id] || !catalog.datasets.some(function (dataset) { return dataset.id === id; })) return Promise.resolve();
    var url = fill(urls.dataset, 'id', id) + (catalog.bundle ? '?bundle=' + encodeURIComponent(catalog.bundle) : '');
    return request(url).then(function (json) { loaded[id] = json.rows || []; }, function (error) { failed[id] = error.message; });
  }

  /** Draws the page of the address: loads what it lists, then sends the frame what it does not hold yet. */
  function show() {
    var at = current();
    var needs = pages === null ? catalog.datasets.map(function (dataset) { return dataset.id; }) : (pages[at.page] || []);
    var drawing = ++generation;
    Promise.all(needs.map(load)).then(function () {
      if (drawing !== generation) return;
      var data = {};
      needs.forEach(function (id) {
        if (loaded[id] && !sent[id]) { data[id] = loaded[id]; sent[id] = true; }
      });
      var unavailable = (catalog.unavailable || []).concat(Object.keys(failed).map(function (id) { return { id: id, reason: failed[id] }; }));
      post({
        type: 'render', page: at.page, params: at.params, data: data, reset: reset,
        catalog: { datasets: catalog.datasets.filter(function (dataset) { return !failed[dataset.id]; }), unavailable: unavailable },
        context: {
          mode: config.mode, canAct: config.canAct === true, page: at.page, title: config.title,
          locale: config.locale || navigator.language, timeZone: config.timeZone, externalLinkHosts: config.externalLinkHosts || []
        }
      });
      reset = false;
    });
  }

  /** Reloads the data catalog (after an action changed the data), then draws [navigate] or the same page. */
  function refresh(navigate) {
    return request(urls.catalog).then(function (json) {
      catalog = json;
      loaded = {};
      failed = {};
      sent = {};
      reset = true;
      if (navigate) go(navigate.page, navigate.params, false); else show();
    });
  }

  function go(page, params, replace) {
    if (config.pages.indexOf(page) < 0) return;
    var query = new URLSearchParams();
    Object.keys(params || {}).forEach(function (name) {
      [].concat(params[name]).forEach(function (value) { query.append(name, String(value)); });
    });
    var address = resolve(fill(urls.page, 'page', page) + (query.toString() ? '?' + query : ''));
    history[replace ? 'replaceState' : 'pushState'](null, '', address);
    show();
  }

  function report(page, errors, drawn) {
    if (!urls.report) return;
    var body = { page: page, bundle: catalog.bundle || '' };
    if (errors.length) body.error = errors[0].kind; else { body.ms = drawn.ms; body.nodes = drawn.nodes; }
    request(urls.report, body).catch(function () { /* a report that fails changes nothing for the viewer */ });
  }

  function open(url) {
    if (!urls.open) return void window.open(url, '_blank', 'noopener');
    request(urls.open, { url: url, bundle: catalog.bundle || '' }).then(function (answer) {
      if (!answer.ok) say(answer.message, 'warn');
    }, function (error) { say(error.message, 'alert'); });
  }

  function act(message) {
    if (!config.canAct || !urls.actionToken || !urls.action) return;
    var bundle = catalog.bundle || '';
    say('');
    request(fill(urls.actionToken, 'id', message.id), { bundle: bundle, freshData: message.freshData === true })
      .then(function (issued) {
        if (!issued.token) return issued;
        var at = current();
        return request(fill(urls.action, 'id', message.id), {
          token: issued.token, bundle: bundle, fields: message.fields || {}, freshData: message.freshData === true, page: at.page, params: at.params
        });
      })
      .then(function (answer) {
        if (answer.outcome === 'confirm') return location.assign(resolve(answer.url));
        if (answer.outcome === 'message' || answer.outcome === 'stale') say((answer.title ? answer.title + ': ' : '') + answer.message, 'warn');
        if (answer.notice) say(answer.notice, 'ok');
        if (answer.outcome === 'done' || answer.outcome === 'stale' || answer.refresh) return refresh(answer.navigate);
      })
      .catch(function (error) { say(error.message, 'alert'); });
  }

  window.addEventListener('message', function (event) {
    var message = event.data;
    if (event.source !== frame.contentWindow || event.origin !== 'null' || !message || message.channel !== CHANNEL) return;
    if (message.type === 'ready') {
      pages = message.pages;
      show();
    } else if (message.type === 'rendered') {
      var drawn = {
        status: message.errors.length ? 'errors' : 'ok', errors: message.errors, warnings: message.warnings,
        rendered: { ms: message.ms, nodes: message.nodes, unavailable: message.unavailable },
        datasets: message.datasets, registeredPages: message.registeredPages, dump: message.dump
      };
      window.ipekPreviewResult = JSON.stringify(drawn);
      report(current().page, message.errors, message);
    } else if (message.type === 'errors') {
      report(current().page, message.errors, null);
    } else if (message.type === 'navigate') {
      go(message.page, message.params, message.replace === true);
    } else if (message.type === 'open') {
      open(String(message.url));
    } else if (message.type === 'action') {
      act(message);
    }
  });
  window.addEventListener('popstate', function () { if (pages !== undefined) show(); });

  (config.notices || []).forEach(function (entry) { notice(entry.text, entry.kind); });
  Promise.all([request(urls.catalog), text(urls.assets.runtime), text(urls.assets.view), text(urls.assets.base), text(urls.assets.authored)])
    .then(function (parts) {
      catalog = parts[0];
      (catalog.notices || []).forEach(function (entry) { notice(entry, 'warn'); });
      if (catalog.bundle) frame.setAttribute('data-ipek-bundle', catalog.bundle);
      var nonce = ' nonce="' + config.nonce + '"';
      // The view script begins on the line after the runtime's last, so the runtime can tell its lines.
      frame.srcdoc = '<!doctype html><html><head><meta charset="utf-8"><meta http-equiv="Content-Security-Policy" content="' +
        "default-src 'none'; script-src 'nonce-" + config.nonce + "'; style-src 'unsafe-inline'; font-src data:; img-src data:; form-action 'none'" +
        '"><script' + nonce + '>' + parts[1] + '<' + '/script><script' + nonce + '>\n' + parts[2] + '\n<' + '/script><style>' +
        parts[3] + '</style><style>' + parts[4] + '</style></head><body></body></html>';
    })
    .catch(function (error) {
      say(error.message, 'alert');
      window.ipekPreviewResult = JSON.stringify({ status: 'failed', errors: [{ kind: 'host', message: error.message }] });
    });
}());
