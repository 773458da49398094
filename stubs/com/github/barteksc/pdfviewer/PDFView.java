// Stand-in for AndroidPdfViewer (com.github.barteksc:android-pdf-viewer), whose pdfium renderer is
// native: fromFile(file).load() shows the file's name instead of its pages; getFile() tells which
// file was loaded.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class PDFView extends RelativeLayout {

    private final TextView nameView;
    private File file;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        nameView = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(nameView, params);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Stand-in only: the file of the last load(), or null. */
    public File getFile() {
        return file;
    }

    /**
     * Unlike the library's Configurator, which offers paging, swipe and listener options before
     * load(), this one has only load().
     */
    public class Configurator {
        private final File file;

        private Configurator(File file) {
            this.file = file;
        }

        public void load() {
            PDFView.this.file = file;
            nameView.setText(file.getName());
        }
    }
}
