/* Stand-in for gi_load.js, Quixe's story loader, which no package registry serves. load_run
   takes the story as base64 text (or fetches it from options.url), checks that it is a Glulx or
   Blorb file, and starts the interpreter through Glk. */
var GiLoad = (function() {
    function start(options, data) {
        if (!data) {
            GlkOte.error("No story data: the story file is not part of this build.");
            return;
        }
        var text = atob(data.replace(/\s/g, ""));
        var image = [];
        for (var i = 0; i < text.length; i++) {
            image.push(text.charCodeAt(i));
        }
        var magic = text.substring(0, 4);
        if (magic !== "FORM" && magic !== "Glul") {
            GlkOte.error("This is not a Glulx or Blorb story file.");
            return;
        }
        Quixe.prepare(image, options);
        Glk.init({ vm: Quixe });
    }

    function load_run(options, image, format) {
        options = options || {};
        if (image === null && options.url) {
            $.ajax({ url: options.url, dataType: "text",
                success: function(data) { start(options, data); },
                error: function() { GlkOte.error("The story could not be loaded from " + options.url); } });
        } else {
            start(options, image);
        }
    }

    return { load_run: load_run };
})();
