/*
 * Inlined into each installed form: the ralralio object the viewer calls (saveState, restoreState,
 * searchAndHilite, flashSearchResult, removeHighlights), on the viewer's _ralralioNative.
 */
var ralralio = window.ralralio = window.ralralio || {};

ralralio.fields = function () {
    var fields = [];
    var elements = document.querySelectorAll('input[name], select[name], textarea[name]');
    for (var i = 0; i < elements.length; i++) fields.push(elements[i]);
    return fields;
};

// The values of the form's fields, as JSON, kept by the viewer for this document
ralralio.saveState = function () {
    if (!window._ralralioNative) return;
    var state = {};
    ralralio.fields().forEach(function (e) {
        var key = e.name + '#' + (e.type == 'radio' || e.type == 'checkbox' ? e.value : '');
        if (e.type == 'file' || e.type == 'submit' || e.type == 'button' || e.type == 'password') return;
        if (e.type == 'radio' || e.type == 'checkbox') state[key] = e.checked;
        else if (e.multiple) state[key] = Array.prototype.filter.call(e.options, function (o) { return o.selected; })
            .map(function (o) { return o.value; });
        else state[key] = e.value;
    });
    _ralralioNative.setFormState(JSON.stringify(state));
};

ralralio.restoreState = function () {
    if (!window._ralralioNative) return;
    var data = _ralralioNative.getFormState();
    if (!data) return;
    var state = JSON.parse(data);
    ralralio.fields().forEach(function (e) {
        var key = e.name + '#' + (e.type == 'radio' || e.type == 'checkbox' ? e.value : '');
        if (!(key in state)) return;
        if (e.type == 'radio' || e.type == 'checkbox') e.checked = state[key];
        else if (e.multiple) Array.prototype.forEach.call(e.options, function (o) { o.selected = state[key].indexOf(o.value) >= 0; });
        else e.value = state[key];
    });
};

ralralio.highlights = [];

ralralio.removeHighlights = function () {
    ralralio.highlights.forEach(function (span) {
        var parent = span.parentNode;
        if (!parent) return;
        parent.replaceChild(document.createTextNode(span.textContent), span);
        parent.normalize();
    });
    ralralio.highlights = [];
};

// Marks each match of text in the page's text and tells the viewer how many there are
ralralio.searchAndHilite = function (text, caseSensitive, wholeWord, color) {
    ralralio.removeHighlights();
    if (text) {
        var escaped = text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
        var pattern = new RegExp(wholeWord ? '\\b' + escaped + '\\b' : escaped, caseSensitive ? 'g' : 'gi');
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
        var nodes = [];
        while (walker.nextNode()) {
            var tag = walker.currentNode.parentNode.nodeName;
            if (tag != 'SCRIPT' && tag != 'STYLE') nodes.push(walker.currentNode);
        }
        nodes.forEach(function (node) {
            var value = node.nodeValue, match, last = 0, parts = [];
            pattern.lastIndex = 0;
            while ((match = pattern.exec(value)) && match[0].length) {
                parts.push(document.createTextNode(value.substring(last, match.index)));
                var span = document.createElement('span');
                span.style.backgroundColor = color;
                span.textContent = match[0];
                parts.push(span);
                ralralio.highlights.push(span);
                last = match.index + match[0].length;
            }
            if (!parts.length) return;
            parts.push(document.createTextNode(value.substring(last)));
            parts.forEach(function (p) { node.parentNode.insertBefore(p, node); });
            node.parentNode.removeChild(node);
        });
    }
    if (window._ralralioNative) _ralralioNative.searchDone(ralralio.highlights.length);
};

// Scrolls to the match and makes it blink
ralralio.flashSearchResult = function (index) {
    var span = ralralio.highlights[index];
    if (!span) return;
    span.scrollIntoView({ block: 'center' });
    var color = span.style.backgroundColor;
    span.style.backgroundColor = 'rgb(255, 150, 50)';
    setTimeout(function () { span.style.backgroundColor = color; }, 600);
};
