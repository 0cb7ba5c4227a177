// Stand-in for the AR framework's info box of a geo object: its lines of text.
package info;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class InfoBox {
    private final List<String> lines = new ArrayList<>();

    public void addLine(String line) {
        lines.add(line);
    }

    public String getText() {
        return TextUtils.join("\n", lines);
    }
}
