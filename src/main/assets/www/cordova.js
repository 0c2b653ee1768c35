/*
 * The page's side of the plugin bridge. cordova.exec(success, fail, service, action, args) calls
 * _cordovaNative.exec(service, action, callbackId, argsJson); the app answers by evaluating
 * cordova.callbackFromNative(callbackId, isSuccess, status, message, keepCallback), one message per call.
 */
(function () {
    if (window.cordova) return;
    var modules = {};
    var callbacks = {};
    var nextId = Math.floor(Math.random() * 2000000000);
    var fired = {};

    function define(id, factory) { modules[id] = { factory: factory }; }
    function require(id) {
        var m = modules[id];
        if (!m) throw new Error('module ' + id + ' not found');
        if (!m.loaded) {
            var module = { exports: {}, id: id };
            m.factory(require, module.exports, module);
            m.exports = module.exports;
            m.loaded = true;
        }
        return m.exports;
    }

    define('cordova/base64', function (require, exports) {
        exports.fromArrayBuffer = function (buffer) {
            var bytes = new Uint8Array(buffer), s = '';
            for (var i = 0; i < bytes.length; i++) s += String.fromCharCode(bytes[i]);
            return btoa(s);
        };
        exports.toArrayBuffer = function (b64) {
            var s = atob(b64), bytes = new Uint8Array(s.length);
            for (var i = 0; i < s.length; i++) bytes[i] = s.charCodeAt(i);
            return bytes.buffer;
        };
    });

    define('cordova/exec', function (require, exports, module) {
        var base64 = require('cordova/base64');
        module.exports = function (success, fail, service, action, args) {
            args = args || [];
            for (var i = 0; i < args.length; i++) {
                if (args[i] instanceof ArrayBuffer) args[i] = base64.fromArrayBuffer(args[i]);
            }
            var callbackId = service + nextId++;
            if (success || fail) callbacks[callbackId] = { success: success, fail: fail };
            _cordovaNative.exec(service, action, callbackId, JSON.stringify(args));
        };
    });

    var cordova = window.cordova = {
        platformId: 'android',
        define: define,
        require: require,
        callbacks: callbacks,
        callbackStatus: { NO_RESULT: 0, OK: 1, CLASS_NOT_FOUND_EXCEPTION: 2, ILLEGAL_ACCESS_EXCEPTION: 3,
            INSTANTIATION_EXCEPTION: 4, MALFORMED_URL_EXCEPTION: 5, IO_EXCEPTION: 6, INVALID_ACTION: 7,
            JSON_EXCEPTION: 8, ERROR: 9 },
        callbackFromNative: function (callbackId, isSuccess, status, message, keepCallback) {
            var callback = callbacks[callbackId];
            if (!callback) return;
            try {
                if (isSuccess && status == cordova.callbackStatus.OK) {
                    if (callback.success) callback.success(message);
                } else if (!isSuccess) {
                    if (callback.fail) callback.fail(message);
                }
            } finally {
                if (!keepCallback) delete callbacks[callbackId];
            }
        },
        fireDocumentEvent: function (type, data) {
            var event = document.createEvent('Events');
            event.initEvent(type, false, false);
            if (data) for (var key in data) event[key] = data[key];
            fired[type] = true;
            document.dispatchEvent(event);
        },
        fireWindowEvent: function (type, data) {
            var event = document.createEvent('Events');
            event.initEvent(type, false, false);
            if (data) for (var key in data) event[key] = data[key];
            window.dispatchEvent(event);
        }
    };
    cordova.exec = require('cordova/exec');

    // The App service: navigator.app as in Cordova
    navigator.app = {
        clearCache: function () { cordova.exec(null, null, 'App', 'clearCache', []); },
        exitApp: function () { cordova.exec(null, null, 'App', 'exitApp', []); }
    };

    // deviceready fires once the page is loaded; a listener added later is called at once
    var addListener = document.addEventListener;
    document.addEventListener = function (type, listener, options) {
        addListener.call(document, type, listener, options);
        if (type == 'deviceready' && fired.deviceready) setTimeout(function () { listener.call(document); }, 0);
    };
    function ready() { cordova.fireDocumentEvent('deviceready'); }
    if (document.readyState == 'loading') addListener.call(document, 'DOMContentLoaded', ready);
    else setTimeout(ready, 0);
})();
