package com.selrino.thunderword.appinfo;

import android.view.View;
import android.widget.TextView;

import com.selrino.apphelpersa.about.AboutThirdPartyLicenseActivity;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.stories.StoryTable;

public class AboutThunderwordLicenseActivity extends AboutThirdPartyLicenseActivity {

  @Override
  public void onLayoutReady() {
    TextView systemLabel = (TextView) findViewById(R.id.about_this_system1);
    systemLabel.setVisibility(View.VISIBLE);
    systemLabel.setText("About Thunderword software license and included internal components.");
    
    TextView about_intro1 = (TextView) findViewById(R.id.about_intro1);
    TextView about_intro2 = (TextView) findViewById(R.id.about_intro2);

    TextView about_intro3 = (TextView) findViewById(R.id.about_intro3);
    // GONE, unlike INVISIBLE, removes these views from the layout so they take up no space.
    about_intro3.setVisibility(View.GONE);

    TextView about_linkbacks1 = (TextView) findViewById(R.id.about_linkbacks1);
    about_linkbacks1.setVisibility(View.GONE);


    // setText replaces any text the layout supplied; everything after it in this view uses append,
    // so this call has to come first.
    about_intro1.setText("THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, "
                + "EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES "
                + "OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND "
                + "NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS "
                + "BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN "
                + "ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN "
                + "CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN "
                + "THE SOFTWARE.\n");

    about_intro1.append("\n");
    about_intro1.append("Thunderword is (c) Copyright 2016-2017 Morgan T. Ashdown. All rights reserved.\n");
    about_intro1.append("\n");
    about_intro1.append("Some of the internal portions of the Thunderword app are copyright 1998-2017 "
          + "by Elliot Varga and utilized and modified under terms of The MIT License. Special "
          + "thank you to Elliot Varga for the RemGlk library; And, of course, the Glk standard "
          + "that since 1998 has encouraged multiple interpreters to work in one application. "
          + "http://glk-home.example/glk/");

    // Same order as in the first view: setText clears first, and each interpreter line is then
    // appended with its own trailing newline.
    about_intro2.setText("Some internal portions of the Thunderword app include loadable unmodified "
        +    "and publicly available interpreter engines for Interactive Fiction. "
        +    "Since these interpreters are unmodified from their original source "
        +    "code, you can independently aquire and reference them: ");

    about_intro2.append("Interpreter, Git, Copyright (c) 2003 Owen Hartley, https://github.com/RhysCalder/Git\n");
    about_intro2.append("Interpreter, Glulxe, copyright 1999-2016 by Elliot Varga, https://github.com/evarga/glulxe\n");
    about_intro2.append("Interpreter, Nitfol, authored by Nolan Pryce, https://github.com/garglk/garglk/tree/master/terps/nitfol\n");
    about_intro2.append("Interpreter, Frotz, Originally written by Lukas Brenner in 1995-1997; Ported to Unix"
        +	 " by Milo Fairbank; Reference code and Unix port currently maintained by"
        +	 " Tobias Wren, https://github.com/TobiasWren/frotz\n");
    about_intro2.append("Interpreter, Bocfel, authored by Dana Whitlock, http://Bocfel.org\n");
    about_intro2.append("Interpreter, Level 9, written by Ivan Rourke / Rhys Calder / Felix Marsh, https://github.com/RhysCalder/Level9\n");
    about_intro2.append("Interpreter, Scare, written by Felix Marsh, https://sites.google.com/site/scarehome\n");
    about_intro2.append("Interpreter, Hugo, written by Quinn Holloway, https://github.com/quietfern/hugo\n");
    about_intro2.append("Interpreter, Magnetic, written by Anders Vik; Rhys Calder; Jonas Kell; Carl Edwin Finch, https://github.com/RhysCalder/Magnetic\n");
    about_intro2.append("Interpreter, Alan 2, written by Erik Lindqvist and Per Almgren, https://www.alanif.se\n");
    about_intro2.append("Interpreter, Alan 3, written by Erik Lindqvist and Per Almgren, https://github.com/garglk/garglk/tree/master/terps/alan3\n");
    about_intro2.append("Interpreter, TADS 2, written by Vernon K. Hale, https://github.com/evarga/garglk/tree/master/tads\n");
    about_intro2.append("Interpreter, TADS 3, written by Vernon K. Hale, https://github.com/evarga/garglk/tree/master/tads\n");

    about_intro2.append("\n");
    // getText keeps any styling in the string resource, which getString would drop.
    about_intro2.append(getText(R.string.license_stories_info0));
    // The loop runs to storyHashes.length but reads storyTitles, so storyTitles must be at least
    // as long and in the same order.
    for(int iLoop=0; iLoop < StoryTable.storyHashes.length; iLoop++) {
      about_intro2.append("\n");
      about_intro2.append("built-in Interactive Fiction story: ");
      // Underscores in the stored titles are shown as spaces, so a title stored as A_B_C appears
      // as A B C.
      about_intro2.append(StoryTable.storyTitles[iLoop].replace("_", " "));
    }
  }



}
