// Runs the scripts listed in window.ISBrowser_userScripts in the page and in every frame that
// the page can reach (same origin).
(function () {
    var scripts = window.ISBrowser_userScripts || [];

    function visit(win) {
        for (var i = 0; i < scripts.length; i++) {
            try {
                win.eval(scripts[i]);
            } catch (e) {
            }
        }
        var frames = win.document.getElementsByTagName('iframe');
        for (var j = 0; j < frames.length; j++) {
            try {
                if (frames[j].contentWindow && frames[j].contentWindow.document) {
                    visit(frames[j].contentWindow);
                }
            } catch (e) {
            }
        }
    }

    visit(window);
})();
