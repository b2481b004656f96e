/* Stand-in for glkapi.js, the Glk API layer between a browser interpreter and GlkOte, which no
   package registry serves. init hands the display to GlkOte and starts the interpreter when the
   display accepts. */
var Glk = (function() {
    var vm = null;

    function init(options) {
        vm = options.vm;
        GlkOte.init({
            accept: function(event) {
                if (event.type === "init") {
                    vm.init();
                }
            }
        });
    }

    return { init: init };
})();
