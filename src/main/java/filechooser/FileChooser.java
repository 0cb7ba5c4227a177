/*
 * Lists one folder in a dialog and moves through the tree on clicks. showDialog and each folder
 * click call refresh, which rebuilds two parallel lists and swaps in a fresh adapter: entries
 * holds the File objects and names holds the shown labels. A click looks up the File by its row
 * index in entries; a folder opens in place, and a file dismisses the dialog before the listener
 * is called. The extra paths from setPaths lead every listing.
 */
package filechooser;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file-picker dialog: the given paths first, then the folders and the files with the given
 * extensions of the current folder; a folder opens, a file goes to the listener.
 */
public class FileChooser {
    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final Activity activity;
    private final ListView list;
    private final Dialog dialog;
    private File currentPath;
    private String[] extensions;
    private String[] paths = new String[0];
    private FileSelectedListener fileListener;
    /**
     * Must stay index-aligned with the names given to the adapter, because the click listener maps
     * the row position straight into this list.
     */
    private final List<File> entries = new ArrayList<>();

    public FileChooser(Activity activity, String startPath) {
        this.activity = activity;
        this.currentPath = new File(startPath);
        list = new ListView(activity);
        dialog = new AlertDialog.Builder(activity).setView(list).create();
        list.setOnItemClickListener((parent, view, which, id) -> {
            File file = entries.get(which);
            if (file.isDirectory()) {
                refresh(file);
            } else {
                dialog.dismiss();
                if (fileListener != null) fileListener.fileSelected(file);
            }
        });
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public FileChooser setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
        return this;
    }

    public void setExtensions(String[] extensions) {
        this.extensions = extensions;
    }

    public void setPaths(String[] paths) {
        this.paths = paths;
    }

    /**
     * Lists currentPath, which is the last folder browsed, so a second showDialog opens where the
     * user left off rather than at startPath.
     */
    public void showDialog() {
        refresh(currentPath);
        dialog.show();
    }

    private boolean accepted(File file) {
        if (file.isDirectory()) return true;
        // With null extensions every file is accepted; matching is case-insensitive, so
        // "Track.GPX" passes for "gpx".
        if (extensions == null) return true;
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase())) return true;
        }
        return false;
    }

    private void refresh(File path) {
        currentPath = path;
        entries.clear();
        List<String> names = new ArrayList<>();
        for (String extra : paths) {
            File file = new File(extra);
            if (file.exists() && accepted(file)) {
                entries.add(file);
                names.add(file.getPath());
            }
        }
        // The root has no parent, so it gets no ".." row.
        if (path.getParentFile() != null) {
            entries.add(path.getParentFile());
            names.add("..");
        }
        File[] files = path.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!accepted(file)) continue;
                entries.add(file);
                names.add(file.isDirectory() ? file.getName() + File.separator : file.getName());
            }
        }
        dialog.setTitle(path.getPath());
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
    }
}
