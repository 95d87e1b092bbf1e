package ame.ui;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * A plain file system view for the file chooser when the system's own cannot be built: the
 * file system roots and the user's home, with no shell folders.
 */
public class RestrictedFileSystemView extends FileSystemView {

	@Override
	public File createNewFolder(File containingDir) throws IOException {
		File dir = new File(containingDir, "NewFolder");
		// This fails once a "NewFolder" already exists in the folder, since mkdir then returns
		// false.
		if(!dir.mkdir()) throw new IOException("cannot create "+dir);
		return dir;
	}

	@Override
	public File[] getRoots() {
		return File.listRoots();
	}

	@Override
	public File getHomeDirectory() {
		return new File(System.getProperty("user.home"));
	}
}
