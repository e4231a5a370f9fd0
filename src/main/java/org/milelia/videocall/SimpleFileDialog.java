/*
 * Shows an AlertDialog whose list holds ".." and the sorted subfolders of the current folder; a
 * tap refills the list in place through showDir, and OK passes the path of whatever folder is
 * shown at that moment. chooseFile_or_Dir builds the adapter and the dialog before the first
 * showDir, which needs both.
 */
package org.milelia.videocall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folder picker. It lists the folders under the one it shows; a tap goes into a folder, ".."
 * goes back up, and OK hands the folder shown to the listener.
 */
public class SimpleFileDialog {

	public interface SimpleFileDialogListener {
		void onChosenDir(String chosenDir);
	}

	private final Context context;
	private final SimpleFileDialogListener listener;
	/**
	 * Backs the adapter directly, so showDir refills this list and then notifies the adapter.
	 */
	private final List<String> entries = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private AlertDialog dialog;
	private File currentDir;

	public SimpleFileDialog(Context context, SimpleFileDialogListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void chooseFile_or_Dir(String dir) {
		// Made absolute so a relative path still has parents to climb with "..".
		currentDir = new File(dir).getAbsoluteFile();
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, entries);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = entries.get(position);
				showDir(name.equals("..") ? currentDir.getParentFile() : new File(currentDir, name));
			}
		});
		dialog = new AlertDialog.Builder(context)
				.setTitle(currentDir.getPath())
				.setView(list)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onChosenDir(currentDir.getPath());
					}
				})
				.setNegativeButton("Cancel", null)
				.create();
		showDir(currentDir);
		dialog.show();
	}

	private void showDir(File dir) {
		currentDir = dir;
		entries.clear();
		// Only a root such as / has no parent, so it gets no ".." entry.
		if (dir.getParentFile() != null) {
			entries.add("..");
		}
		// listFiles gives null when the folder can't be read, leaving only "..".
		File[] files = dir.listFiles();
		List<String> folders = new ArrayList<String>();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				folders.add(files[i].getName());
			}
		}
		// String order puts upper case before lower case, so "Zoo" lists before "apps".
		Collections.sort(folders);
		entries.addAll(folders);
		adapter.notifyDataSetChanged();
		dialog.setTitle(dir.getPath());
	}
}
