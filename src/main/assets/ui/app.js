/* Parallax page: library, wall view and settings. Java is reached only through window.Parallax
   (guarded, so the page also opens in a plain browser) and answers through window.P. */
(function () {
    'use strict';
    var $ = function (id) { return document.getElementById(id); };
    var cat = {}, st = {}, walls = [], byId = {}, newestPack = '';
    var scope = 'all', query = '', cur = null, pack = null, tx = 0, ty = 0, prog = {};
    var BLEND = ['normal', 'screen', 'plus-lighter', 'multiply', 'overlay', 'lighten', 'darken', 'soft-light'];
    var BLEND_KEYS = ['normal', 'screen', 'plus', 'multiply', 'overlay', 'lighten', 'darken', 'softlight'];

    /** Calls a bridge method; null when there is no bridge or the call throws. */
    function B(name) {
        var p = window.Parallax, args = [].slice.call(arguments, 1);
        if (!p || typeof p[name] !== 'function') return null;
        try { return p[name].apply(p, args); } catch (e) { say('Call ' + name + ' failed'); return null; }
    }
    function json(s, d) { try { return s ? JSON.parse(s) : d; } catch (e) { return d; } }
    function say(m) { $('status').textContent = m; }
    function has(list, v) { return (list || []).indexOf(v) >= 0; }
    function enc(s) { return encodeURIComponent(s); }
    function nm(id) { return byId[id] ? byId[id].name : id; }
    // "#AARRGGBB" becomes CSS "#RRGGBBAA".
    function css(c) { return typeof c === 'string' && c.length === 9 ? '#' + c.slice(3) + c.slice(1, 3) : (c || ''); }

    window.onerror = function (m, src, line) { B('log', 'js: ' + m + ' at ' + (src || '') + ':' + line); };
    window.addEventListener('unhandledrejection', function (e) {
        B('log', 'js: ' + (e.reason && e.reason.message || e.reason));
    });

    // ---- library ----

    function add(w) {
        if (!w.id || byId[w.id]) return;
        var names = (cat.categories || []).reduce(function (m, c) { m[c.id] = c.name || c.id; return m; }, {});
        w.tags = w.tags || []; w.cats = w.cats || [];
        w.hay = [w.name, w.desc, w.pack].concat(w.tags, w.cats.map(function (c) { return c + ' ' + (names[c] || ''); }))
            .join(' ').toLowerCase();
        walls.push(w); byId[w.id] = w;
    }

    function load() {
        cat = json(B('catalog'), {}) || {};
        st = json(B('state'), {}) || {};
        walls = []; byId = {};
        // Listed as Catalog lists them: built-in, or with both a preview and a full zip.
        (cat.wallpapers || []).forEach(function (o) {
            if (!o || !o.id || !(o.builtin || (o.preview && o.full))) return;
            add({ id: o.id, name: o.name || o.id, desc: o.desc || '', pack: o.pack || '', color: o.color,
                layers: o.layers, tags: o.tags, cats: o.cats, added: Date.parse(o.added) || 0, builtin: o.builtin || null });
        });
        (st.builtins || []).forEach(function (b) {
            add({ id: b.id, name: b.name || b.id, pack: 'Classics', layers: b.layers, builtin: b.key, added: 0 });
        });
        walls.sort(function (a, b) { return b.added - a.added; });
        newestPack = walls.length ? walls[0].pack : '';
        (st.local || []).forEach(function (l) {
            add({ id: l.id, name: l.name || l.id, desc: 'Added from your own file', layers: l.layers,
                local: l.key, cats: ['mine'], added: 0 });
        });
    }

    function key(w) { return w.builtin || w.local || 'file:' + w.id; }
    function isNew(w) { return !w.local && !w.builtin && w.pack === newestPack; }
    function isFav(w) { return has(st.favs, w.id); }
    function isDown(w) { return !!(w.builtin || w.local || has(st.full, w.id)); }
    function inUse(w) { return st.pack === key(w); }
    function inScope(w, s) {
        return s === 'all' ? true : s === 'new' ? isNew(w) : s === 'fav' ? isFav(w) : has(w.cats, s);
    }
    function matches(w) {
        return query.toLowerCase().split(/\s+/).every(function (t) { return !t || w.hay.indexOf(t) >= 0; });
    }
    function marks(w) {
        var m = [];
        if (isNew(w) && !has(st.opened, w.id)) m.push('New');
        if (isFav(w)) m.push('Favourite');
        if (isDown(w)) m.push('Downloaded');
        if (inUse(w)) m.push('In use');
        return m.join(' · ');
    }

    function btn(text, fn, kind) {
        var b = document.createElement('button');
        b.textContent = text;
        if (fn) press(b, fn, kind);
        return b;
    }
    // Every press gives a light tick, or a named haptic for the main actions.
    function press(el, fn, kind) {
        el.addEventListener('click', function (e) {
            if (kind) B('haptic', kind); else B('tick');
            fn(e);
        });
    }

    function render() {
        var nav = $('scopes'), grid = $('grid'), shown = 0;
        var scopes = [['all', 'All'], ['new', 'New'], ['fav', 'Favourites'], ['mine', 'Mine']]
            .concat((cat.categories || []).map(function (c) { return [c.id, c.name || c.id]; }));
        nav.textContent = '';
        scopes.forEach(function (s) {
            var n = walls.filter(function (w) { return inScope(w, s[0]); }).length;
            var b = btn(s[1] + ' ' + n, function () { scope = s[0]; render(); });
            if (scope === s[0]) b.className = 'on';
            nav.appendChild(b);
        });
        grid.textContent = '';
        walls.forEach(function (w) {
            if (!inScope(w, scope) || !matches(w)) return;
            var t = btn('', function () { openWall(w.id); }), img = new Image(), b = document.createElement('b'),
                i = document.createElement('i');
            t.className = 'tile';
            img.alt = '';
            img.loading = 'lazy';
            img.style.background = css(w.color) || '#15151C';
            img.onerror = function () { img.removeAttribute('src'); };
            img.src = '/w/' + enc(w.id) + '/p/thumb.webp';
            b.textContent = w.name;
            i.textContent = marks(w);
            t.appendChild(img); t.appendChild(b); t.appendChild(i);
            grid.appendChild(t);
            shown++;
        });
        $('empty').hidden = shown > 0;
        var u = $('upd');
        u.hidden = st.update !== true;
        u.textContent = 'Update to ' + (st.updateName || 'the new version');
    }

    // ---- wall view ----

    function openWall(id) {
        var w = byId[id];
        if (!w) { say('No wallpaper named ' + id); return false; }
        cur = w; pack = null;
        B('markOpened', id);
        if (!has(st.opened, id)) (st.opened = st.opened || []).push(id);
        $('wName').textContent = w.name;
        $('wInfo').textContent = [w.desc, w.layers ? w.layers + ' layers' : '', w.pack].filter(Boolean).join(' · ');
        $('stage').textContent = '';
        $('wall').hidden = false;
        wallButtons();
        render();
        fetch('/w/' + enc(id) + '/p/pack.json').then(function (r) {
            if (!r.ok) throw new Error('HTTP ' + r.status);
            return r.json();
        }).then(function (p) {
            if (cur === w) { pack = p; build(); }
        }).catch(function (e) {
            say('Preview of ' + w.name + ' failed: ' + e.message);
            B('log', 'pack ' + id + ': ' + e.message);
        });
        return true;
    }

    function closeWall() { $('wall').hidden = true; cur = null; pack = null; $('stage').textContent = ''; }

    /** Stacks the layers at their canvas rectangles, scaled to fit the stage. */
    function build() {
        var stage = $('stage'), cw = +pack.canvasW || 1080, ch = +pack.canvasH || 1920;
        var s = Math.min(($('wall').clientWidth - 24) / cw, innerHeight * 0.6 / ch);
        stage.textContent = '';
        stage.style.width = cw * s + 'px';
        stage.style.height = ch * s + 'px';
        stage.style.background = css(pack.bgColor) || '#15151C';
        (pack.layers || []).forEach(function (L) {
            var url = '/w/' + enc(cur.id) + '/p/' + enc(L.file), el;
            if (L.color) {
                // A tint paints the colour through the layer's shape.
                el = document.createElement('div');
                el.className = 'tint';
                el.style.background = css(L.color);
                el.style.webkitMaskImage = el.style.maskImage = 'url("' + url + '")';
            } else {
                el = new Image();
                el.alt = '';
                el.src = url;
            }
            var x = L.x || 0, y = L.y || 0, w = L.w == null ? cw - x : L.w, h = L.h == null ? ch - y : L.h;
            el.style.left = x * s + 'px'; el.style.top = y * s + 'px';
            el.style.width = w * s + 'px'; el.style.height = h * s + 'px';
            el.style.opacity = L.opacity == null ? 1 : L.opacity;
            var bl = typeof L.blend === 'number' ? L.blend : BLEND_KEYS.indexOf(L.blend);
            el.style.mixBlendMode = BLEND[bl] || 'normal';
            el._L = L;
            stage.appendChild(el);
        });
        place();
    }

    /** Moves each layer by the tilt times its depth, as the wallpaper does. */
    function place() {
        if (!pack) return;
        var stage = $('stage'), sw = stage.clientWidth, sh = stage.clientHeight;
        var str = (cat.engine && cat.engine.strengths) || [0.05, 0.085, 0.13, 0.3];
        var lvl = Math.max(0, Math.min(str.length - 1, st.strength == null ? 1 : st.strength));
        var shift = str[lvl] * Math.min(sw, sh) * (pack.motion == null ? 1 : pack.motion);
        [].forEach.call(stage.children, function (el) {
            var L = el._L, cap = L.lock ? 0 : shift * (L.depth || 0) * (L.motion == null ? 1 : L.motion);
            var ox = L.ax === false ? 0 : tx * cap, oy = L.ay === false ? 0 : ty * cap;
            // fit 1: the layer grows to cover its own shift.
            var z = pack.fit === 1 && cap ? 1 + 2 * Math.abs(cap) / Math.min(sw, sh) : 1;
            el.style.transform = 'translate(' + ox.toFixed(1) + 'px,' + oy.toFixed(1) + 'px) scale(' + z.toFixed(3) + ')';
        });
    }

    function wallButtons() {
        if (!cur) return;
        var d = $('bDl'), p = prog[cur.id];
        d.disabled = isDown(cur) || p != null;
        d.textContent = isDown(cur) ? 'Downloaded' : p != null ? 'Downloading ' + p + '%' : 'Download';
        $('bFav').textContent = isFav(cur) ? 'Unfavourite' : 'Favourite';
    }

    // Without the bridge the pointer stands in for the tilt.
    $('stage').addEventListener('pointermove', function (e) {
        if (window.Parallax) return;
        var r = e.currentTarget.getBoundingClientRect();
        P.tilt((e.clientX - r.left) / r.width * 2 - 1, (e.clientY - r.top) / r.height * 2 - 1);
    });

    press($('closeWall'), closeWall);
    press($('bDl'), function () {
        prog[cur.id] = 0; wallButtons();
        say('Downloading ' + cur.name);
        B('fetchFull', cur.id);
    }, 'click');
    press($('bFav'), function () {
        var on = !isFav(cur);
        B('setFav', cur.id, on);
        st.favs = (st.favs || []).filter(function (f) { return f !== cur.id; });
        if (on) st.favs.push(cur.id);
        say(on ? cur.name + ' added to favourites' : cur.name + ' removed from favourites');
        wallButtons(); render();
    });
    press($('bSave'), function () { say('Saving ' + cur.name); B('saveImage', cur.id); }, 'click');
    press($('bShare'), function () {
        B('share', JSON.stringify({ text: cur.name + ' on Parallax: parallax://wall/' + cur.id, image: cur.id, title: 'Share ' + cur.name }));
        say('Sharing ' + cur.name);
    });
    [].forEach.call(document.querySelectorAll('[data-live]'), function (b) {
        press(b, function () {
            say('Setting ' + cur.name + ' live (' + b.dataset.live + ')');
            B('setWallpaperFor', cur.id, b.dataset.live);
        }, 'click');
    });
    [].forEach.call(document.querySelectorAll('[data-still]'), function (b) {
        press(b, function () {
            say('Setting ' + cur.name + ' as still wallpaper (' + b.dataset.still + ')');
            B('setStatic', cur.id, b.dataset.still);
        }, 'click');
    });

    // ---- settings ----

    function row(box, items, now, pick) {
        box.textContent = '';
        items.forEach(function (it) {
            var b = btn(it[1], function () { pick(it[0]); renderSettings(); });
            if (String(now) === String(it[0])) b.className = 'on';
            box.appendChild(b);
        });
    }

    function renderSettings() {
        row($('sStrength'), [[0, 'Gentle'], [1, 'Normal'], [2, 'Strong'], [3, 'Extreme']],
            st.strength == null ? 1 : st.strength, function (v) { st.strength = v; B('setStrength', v); place(); });
        row($('sTilt'), [[0, 'Soft'], [1, 'Calm'], [2, 'Normal'], [3, 'Snappy']], B('uiGet', 'tilt') || 2,
            function (v) { B('setTiltMode', v); B('uiSet', 'tilt', String(v)); });
        row($('sParticles'), [['off', 'Off'], ['few', 'Few'], ['medium', 'Medium'], ['full', 'Full']],
            B('uiGet', 'particles') || 'medium', function (v) { B('uiSet', 'particles', v); });
        row($('sFps'), [['smooth', 'Smooth'], ['normal', 'Normal']], B('uiGet', 'fps') || 'smooth',
            function (v) { B('setFps', v); B('uiSet', 'fps', v); });
        $('bInvert').textContent = 'Invert tilt: ' + (st.invert ? 'on' : 'off');
        $('bStats').textContent = 'Usage stats: ' + (B('uiGet', 'stats') === 'off' ? 'off' : 'on');
        $('ver').textContent = 'App ' + (st.version || '?') + ' · UI ' + (st.ui || '?') + ' · core ' + (st.core || '?');
    }

    function closeSet() { $('set').hidden = true; $('log').hidden = true; $('bLog').textContent = 'Show log'; }

    press($('openSet'), function () { renderSettings(); $('set').hidden = false; });
    press($('closeSet'), closeSet);
    press($('bInvert'), function () { st.invert = !st.invert; B('setInvert', st.invert); renderSettings(); });
    press($('bStats'), function () {
        B('uiSet', 'stats', B('uiGet', 'stats') === 'off' ? 'on' : 'off');
        renderSettings();
    });
    press($('bNotif'), function () { say('Asking for notifications'); B('askNotifications'); });
    press($('bWp'), function () { B('openWallpaperSettings'); });
    press($('bImport'), function () { say('Pick a zip to import'); B('importFile'); });
    press($('bRefresh'), function () { say('Refreshing'); B('refresh'); });
    press($('bLog'), function () {
        var l = $('log');
        l.hidden = !l.hidden;
        l.textContent = B('logs') || 'The log is empty.';
        $('bLog').textContent = l.hidden ? 'Show log' : 'Hide log';
    });
    press($('bSite'), function () { B('openUrl', 'https://parallax.example/'); });
    press($('bExit'), function () { B('exit'); });
    press($('upd'), function () { $('upd').disabled = true; say('Downloading the update'); B('installUpdate'); }, 'confirm');
    $('q').addEventListener('input', function (e) { query = e.target.value; render(); });
    window.addEventListener('resize', function () { if (pack) build(); });

    // ---- what Java calls ----

    function refreshState() { st = json(B('state'), st) || st; render(); wallButtons(); }

    var P = window.P = {
        tilt: function (x, y) {
            // Java sends this once a frame while the tilt moves.
            tx = +x || 0; ty = +y || 0;
            place();
        },
        insets: function (t, r, b, l) {
            var s = document.documentElement.style;
            s.setProperty('--t', (+t || 0) + 'px'); s.setProperty('--r', (+r || 0) + 'px');
            s.setProperty('--b', (+b || 0) + 'px'); s.setProperty('--l', (+l || 0) + 'px');
        },
        resume: refreshState,
        back: function () {
            if (!$('log').hidden) { $('log').hidden = true; $('bLog').textContent = 'Show log'; return true; }
            if (!$('set').hidden) { closeSet(); return true; }
            if (!$('wall').hidden) { closeWall(); return true; }
            return false;
        },
        onSynced: function (s) {
            var r = json(s, {}) || {};
            if (!r.ok) { say('Sync failed'); return; }
            if (r.uiUpdated) { say('New interface, reloading'); setTimeout(function () { location.reload(); }, 600); return; }
            load(); render();
            say('Synced, ' + (r.newCount || 0) + ' new');
        },
        onProgress: function (id, pct) {
            prog[id] = pct;
            say('Downloading ' + nm(id) + ' ' + pct + '%');
            wallButtons();
        },
        onFull: function (id, ok) {
            delete prog[id];
            say(ok ? nm(id) + ' downloaded' : 'Download of ' + nm(id) + ' failed');
            B('haptic', ok ? 'confirm' : 'reject');
            refreshState();
        },
        onSet: function (id, how) {
            var m = { live: 'is now the live wallpaper', picker: 'choose Parallax in the picker',
                still: 'set as still wallpaper', error: 'could not be set' };
            say(nm(id) + ': ' + (m[how] || how));
            refreshState();
        },
        onImported: function (s) {
            var r = json(s, {}) || {}, n = r.count || 0;
            say(r.error ? 'Import failed: ' + r.error : 'Imported ' + n + (n === 1 ? ' pack' : ' packs'));
            load(); render();
        },
        onPermission: function (kind, granted) { say('Permission ' + kind + ': ' + (granted ? 'granted' : 'denied')); },
        onSaved: function (id, ok) { say(ok ? nm(id) + ' saved to Pictures/Parallax' : 'Saving ' + nm(id) + ' failed'); },
        onUpdate: function (ok) {
            $('upd').disabled = false;
            say(ok ? 'Update handed to the installer' : 'Update failed');
        },
        openLink: function (url) {
            var m = /^parallax:\/\/wall\/([^\/?#]+)/.exec(url || '');
            if (m) openWall(decodeURIComponent(m[1])); else say('Unknown link ' + url);
        }
    };

    // ---- start ----

    P.insets.apply(null, json(B('insets'), [0, 0, 0, 0]) || [0, 0, 0, 0]);
    // The install id StatsPing checks: 32 random lowercase hex characters, made once.
    if (window.Parallax && !B('uiGet', 'aid')) {
        var a = new Uint8Array(16);
        if (window.crypto && crypto.getRandomValues) crypto.getRandomValues(a);
        else for (var i = 0; i < 16; i++) a[i] = Math.random() * 256;
        B('uiSet', 'aid', [].map.call(a, function (x) { return (x + 256).toString(16).slice(1); }).join(''));
    }
    var tm = B('uiGet', 'tilt'), fps = B('uiGet', 'fps');
    if (tm) B('setTiltMode', +tm);
    if (fps) B('setFps', fps);
    load(); render();
    say(window.Parallax ? walls.length + ' wallpapers' : 'No bridge: opened outside the app');
    B('readyWith', '{"y":0.44,"s":0.55,"ms":320}');
    var link = B('takeLink');
    if (link) P.openLink(link);
})();
