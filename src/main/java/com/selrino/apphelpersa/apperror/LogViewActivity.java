/*
 * Shows the ErrorLog ring as selectable text, with one comma-separated line per record and some
 * record types colored. Records are read while holding ErrorLog.lock, so stash cannot change the
 * ring between reading a key and reading its value.
 */
package com.selrino.apphelpersa.apperror;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.selrino.apphelpersa.R;

public class LogViewActivity extends AppCompatActivity {

    TextView logView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logview);
        logView = (TextView) findViewById(R.id.LogView_logOutput0);
        logView.setText("");
        // onIndex shows the next index the counter will hand out. It runs ahead of the record
        // count once more than 120 records have been stashed.
        logView.append("Select + copy is enabled on this page, long-press the text. Records in heap log: "+ErrorLog.records.size()+" onIndex: "+ErrorLog.indexCounter.get()+"\n");
        // A fixed line in the same column layout, keyed -1 and stamped with the current time,
        // comes before the records.
        logView.append("-1, " + System.currentTimeMillis() + ", 40, LV-0, 12, com.selrino.apphelpersa,,\n");
        synchronized (ErrorLog.lock) {
            // SparseArray keeps its keys in ascending order, so lines follow slot order, not time
            // order. After 125 records, slot 5 (index 125) is listed before slot 6 (index 6).
            for (int j = 0; j < ErrorLog.records.size(); j++) {
                int i = ErrorLog.records.keyAt(j);
                // In the line built below, the five free-text fields get tokens in place of commas
                // and newlines, so every record keeps one line with a fixed column count. appName
                // and appVersion share one column, joined by a dash, and are not escaped.
                ApplicationError tmpCode = ErrorLog.records.get(i);
                // CAREFUL NEED TO REMOVE COMMAS MANUALLY, OR BREAKS PARSE
                String toOutWithoutColor = i + ", " +
                        tmpCode.timestamp + ", " +
                        tmpCode.type + ", " +
                        tmpCode.appName + "-" +
                        tmpCode.appVersion + ", " +
                        tmpCode.packageName.replace(",", "~~COMMA~~").replace("\n","~~NL~~") + ", " +
                        tmpCode.method.replace(",", "~~COMMA~~").replace("\n","~~NL~~") + ", " +
                        tmpCode.args.replace(",", "~~COMMA~~").replace("\n","~~NL~~") + ", " +
                        tmpCode.customError.replace(",", "~~COMMA~~").replace("\n","~~NL~~") + ", " +
                        tmpCode.stacktrace.replace(",", "~~COMMA~~").replace("\n","~~NL~~") + "\n";
                Spannable WordtoSpan = new SpannableStringBuilder(toOutWithoutColor);
                // Types 10, 19 and 20 color the whole line red, brown or blue. Any other type
                // keeps the view's default text color.
                switch (tmpCode.type) {
                    case 10:
                        WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, toOutWithoutColor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 19:
                        WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#A52A2A")), 0, toOutWithoutColor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 20:
                        WordtoSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 0, toOutWithoutColor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
                logView.append(WordtoSpan);
            }
        }
    }
}
