/* Stand-in for the story "Bronze" wrapped as a script (its Blorb file as base64), which no
   package registry serves. The story itself is not part of this build, so the loader is started
   with no data and says so. */
$(document).ready(function() {
    GiLoad.load_run(null, "", "base64");
});
