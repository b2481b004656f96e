/* Stand-in for Quixe, the Glulx interpreter in JavaScript, which no package registry serves.
   A whole interpreter is not rebuilt here: it checks the story header and reports that the
   story plays in the app, not in the browser. */
var Quixe = (function() {
    var image = null;

    function prepare(storyImage, options) {
        image = storyImage;
        GiDispa.set_vm(Quixe);
    }

    function init() {
        var kind = String.fromCharCode.apply(null, image.slice(0, 4));
        GlkOte.update({ type: "update", gen: 1, content: [{ id: 1, text: [{ content: [
            "Story file: " + (kind === "FORM" ? "Blorb" : "Glulx") + ", " + image.length + " bytes."] }] }] });
        GlkOte.error("This build has no Glulx interpreter for the browser: play the story in the app, "
            + "or use the main page's WebSocket input.");
    }

    return { prepare: prepare, init: init };
})();
