/*
 * Loaded by each installed form: its submit goes to the viewer, which sends it (or opens the mail
 * app for a mailto: action) through _ralralioNative.submitForm(action, method, enctype,
 * [name, value, ...] as JSON, expected result: the form's data-expected-result, 0 when absent).
 */
(function () {
    var ralralio = window.ralralio = window.ralralio || {};

    ralralio.formData = function (form) {
        var data = [];
        Array.prototype.forEach.call(form.elements, function (e) {
            if (!e.name || e.disabled || e.type == 'file' || e.type == 'submit' || e.type == 'button' || e.type == 'reset') return;
            if ((e.type == 'checkbox' || e.type == 'radio') && !e.checked) return;
            if (e.multiple) Array.prototype.forEach.call(e.options, function (o) { if (o.selected) data.push(e.name, o.value); });
            else data.push(e.name, e.value);
        });
        return data;
    };

    ralralio.submitForm = function (form) {
        if (!window._ralralioNative) return false;
        ralralio.saveState && ralralio.saveState();
        _ralralioNative.submitForm(form.getAttribute('action') || '', (form.getAttribute('method') || 'get').toLowerCase(),
            form.getAttribute('enctype') || 'application/x-www-form-urlencoded', JSON.stringify(ralralio.formData(form)),
            parseInt(form.getAttribute('data-expected-result') || '0', 10));
        return true;
    };

    document.addEventListener('submit', function (event) {
        if (ralralio.submitForm(event.target)) event.preventDefault();
    }, true);

    // The viewer saves the state when it pauses; a page closing saves it too
    window.addEventListener('pagehide', function () { ralralio.saveState && ralralio.saveState(); });
})();
