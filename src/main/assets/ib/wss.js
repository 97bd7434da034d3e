// Reports the web socket addresses a page opens (type "wss"), read by VideoWebChromeClient.
(function () {
    if (!window.WebSocket || window.WebSocket.ibWrapped) { return; }
    var Original = window.WebSocket;
    var Wrapped = function (url, protocols) {
        try { console.log(JSON.stringify({ ibMessage: true, type: 'wss', from: window.location.href, wssAddress: String(url) })); } catch (e) { }
        return protocols === undefined ? new Original(url) : new Original(url, protocols);
    };
    Wrapped.prototype = Original.prototype;
    Wrapped.ibWrapped = true;
    window.WebSocket = Wrapped;
})();
