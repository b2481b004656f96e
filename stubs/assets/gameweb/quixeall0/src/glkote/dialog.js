/* Stand-in for GlkOte's file dialog, which no package registry serves. The browser stand-in
   keeps no files, so opening it reports that and hands back no file. */
var Dialog = (function() {
    function open(tosave, usage, gameid, callback) {
        GlkOte.error("Saving and restoring files is not available in the browser.");
        callback(null);
    }

    return { open: open };
})();
