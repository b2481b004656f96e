/* Stand-in for the reworked GlkOte display layer, which no package registry serves. The same
   calls as the stand-in under quixeall0/src/glkote: init, update (text runs into the window
   port) and error (shown in the error pane). */
var GlkOte = (function() {
    function init(iface) {
        $("#loadingpane").hide();
        iface.accept({ type: "init", gen: 0 });
    }

    function update(obj) {
        var port = $("#windowport").length ? $("#windowport") : $("#parchment");
        $.each(obj.content || [], function(i, win) {
            $.each(win.text || [], function(j, line) {
                port.append($("<div>").text($.map(line.content || [], function(run) {
                    return run.text !== undefined ? run.text : run;
                }).join("")));
            });
        });
    }

    function error(msg) {
        $("#loadingpane").hide();
        $("#errorcontent").text(msg);
        $("#errorpane").show();
    }

    return { init: init, update: update, error: error };
})();
