/* Stand-in for gi_dispa.js, Quixe's Glk dispatch layer, which no package registry serves. It
   only records the interpreter it dispatches for. */
var GiDispa = (function() {
    var vm = null;

    function set_vm(newVm) {
        vm = newVm;
    }

    return { set_vm: set_vm };
})();
