/*
 * Injected into each finished page by EventWebViewClient. It reports the page's XHR, fetch and
 * WebSocket traffic to window.Android as {"url", "data", "response"}, and the signed-in user's
 * info (an answer holding id and balance, or a "user" of null) through sendUserInfo / sendNullUser.
 */
(function () {
    if (!window.Android || window.__eventTrackInjected) return;
    window.__eventTrackInjected = true;

    function text(value) {
        return value === undefined || value === null ? null : String(value);
    }

    function userInfo(response) {
        try {
            var json = JSON.parse(response);
            var user = json && typeof json === 'object' && 'user' in json ? json.user : json;
            if (user === null) {
                window.Android.sendNullUser();
            } else if (typeof user === 'object' && 'id' in user && 'balance' in user) {
                window.Android.sendUserInfo(JSON.stringify({id: user.id, balance: user.balance}));
            }
        } catch (e) {
        }
    }

    function report(method, url, data, response) {
        window.Android[method](JSON.stringify({url: text(url), data: text(data), response: text(response)}));
        userInfo(response);
    }

    var open = XMLHttpRequest.prototype.open;
    var send = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.open = function (method, url) {
        this.__eventTrackUrl = url;
        return open.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function (body) {
        var xhr = this;
        xhr.addEventListener('load', function () {
            var response = xhr.responseType === '' || xhr.responseType === 'text' ? xhr.responseText : null;
            report('sendXHRMessage', xhr.__eventTrackUrl, body, response);
        });
        return send.apply(this, arguments);
    };

    if (window.fetch) {
        var fetch = window.fetch;
        window.fetch = function (input, init) {
            var url = typeof input === 'string' ? input : input.url;
            var body = init ? init.body : null;
            return fetch.apply(this, arguments).then(function (response) {
                response.clone().text().then(function (answer) {
                    report('sendFetchMessage', url, body, answer);
                });
                return response;
            });
        };
    }

    if (window.WebSocket) {
        var socketSend = WebSocket.prototype.send;
        WebSocket.prototype.send = function (data) {
            var socket = this;
            if (!socket.__eventTrackListening) {
                socket.__eventTrackListening = true;
                socket.addEventListener('message', function (event) {
                    report('sendWebSocketMessage', socket.url, socket.__eventTrackLastSent, event.data);
                });
            }
            socket.__eventTrackLastSent = data;
            return socketSend.apply(this, arguments);
        };
    }
})();
