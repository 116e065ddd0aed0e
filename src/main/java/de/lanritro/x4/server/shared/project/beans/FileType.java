/*
 * Maps a file name's extension onto a fixed set of file types and groups some of them (adapter,
 * process, web app file, binary) into kinds that other code asks about.
 */
package de.lanritro.x4.server.shared.project.beans;

/**
 * The type of a repository file, taken from its extension: a file's extension is the name of its
 * type. Directories and project roots are {@link #folder}; any other extension is {@link #unkown}.
 */
public enum FileType {
	folder, unkown, xsl, rep, xml, xhtml, wad, bpm, domainmodel, adapter, workflow, page, jar;

	/**
	 * The type named by the text after the last '.' of the file name, matched exactly; unkown for a
	 * name without extension or with one that names no file type.
	 */
	public static FileType fromFileName(String fileName) {
		// With no dot, lastIndexOf gives -1 and the whole name is taken, which is why the dot
		// check follows. For "a.b.xml" the extension is "xml". The values folder and unkown are
		// skipped, so "x.folder" is still unkown.
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
		if (fileName.indexOf('.') >= 0) {
			for (FileType fileType : values()) {
				if (fileType != folder && fileType != unkown && fileType.name().equals(extension)) {
					return fileType;
				}
			}
		}
		return unkown;
	}

	public boolean isAdapter() {
		return this == adapter;
	}

	public boolean isProcess() {
		return this == bpm || this == workflow;
	}

	public boolean isWebAppFile() {
		return this == wad || this == page;
	}

	public boolean isBinary() {
		return this == jar;
	}
}
