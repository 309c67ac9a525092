// Finds the video and audio elements of the page and reports their sources to ISBrowserBridge:
// onVideoPlaying(url, title, durationSeconds) when found and when playing, onVideoPause(url, title)
// and onMediaPlaying() / onMediaPause() as they play and pause.
(function () {
    if (typeof ISBrowserBridge === 'undefined') {
        return;
    }

    function source(el) {
        var src = el.currentSrc || el.src;
        if (!src) {
            var child = el.querySelector('source[src]');
            if (child) {
                src = child.src;
            }
        }
        return src;
    }

    function report(el) {
        var src = source(el);
        if (src) {
            var duration = isFinite(el.duration) ? Math.round(el.duration) : 0;
            ISBrowserBridge.onVideoPlaying(src, document.title, duration);
        }
    }

    function hook(el) {
        if (el.__isBrowserHooked) {
            return;
        }
        el.__isBrowserHooked = true;
        el.addEventListener('playing', function () {
            ISBrowserBridge.onMediaPlaying();
            report(el);
        });
        el.addEventListener('pause', function () {
            ISBrowserBridge.onMediaPause();
            var src = source(el);
            if (src) {
                ISBrowserBridge.onVideoPause(src, document.title);
            }
        });
        report(el);
    }

    function scan() {
        var media = document.querySelectorAll('video, audio');
        for (var i = 0; i < media.length; i++) {
            hook(media[i]);
        }
    }

    scan();
    if (window.MutationObserver && !window.__isBrowserObserver) {
        window.__isBrowserObserver = new MutationObserver(scan);
        window.__isBrowserObserver.observe(document.documentElement, {childList: true, subtree: true});
    }
})();
