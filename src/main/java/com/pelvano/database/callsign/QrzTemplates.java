/*
 * Supplies Chunk template text by name. A file of that name in dir is preferred; otherwise the
 * asset of the same name is opened.
 */
package com.pelvano.database.callsign;

import android.content.Context;

import com.x5.template.providers.TemplateProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Template source for Chunk: a template from the given directory (where content updates unzip)
 * when the file is there, else the copy bundled at the assets root.
 */
public class QrzTemplates extends TemplateProvider {
	private Context context;
	private String dir;

	public QrzTemplates(Context context, String dir) {
		this.context = context;
		this.dir = dir;
	}

	@Override
	public String getProtocol() {
		return "qrz";
	}

	@Override
	public String loadContainerDoc(String docName) throws IOException {
		File file = new File(dir, docName);
		InputStream in = file.exists() ? new FileInputStream(file) : context.getAssets().open(docName);
		// The \A delimiter makes the whole stream a single token. An empty stream has no token and
		// yields an empty string, and close also closes the underlying stream.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}
}
