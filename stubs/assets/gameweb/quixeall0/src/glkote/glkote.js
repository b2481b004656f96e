/* Stand-in for GlkOte, the browser display layer of the Glk API, which no package registry
   serves. It shows the loading and error panes and prints text updates into the window port
   (#windowport, or #parchment on the story view page). */
var GlkOte = (function() {
    var iface = null;

    function port() {
        return $("#windowport").length ? $("#windowport") : $("#parchment");
    }

    function init(newIface) {
        iface = newIface;
        $("#loadingpane").hide();
        iface.accept({ type: "init", gen: 0 });
    }

    function update(obj) {
        $.each(obj.content || [], function(i, win) {
            $.each(win.text || [], function(j, line) {
                var div = $("<div>").addClass("BufferLine");
                $.each(line.content || [], function(k, run) {
                    div.append($("<span>").text(run.text !== undefined ? run.text : run));
                });
                port().append(div);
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
