/*
 * Caches documents as files in the cache directory, each named by its document id and holding the
 * decoded base64 content. A Hashtable mapping each id to its comment is serialized to
 * hashtable.tmp. The constructor first prunes the directory with vider, then loads the table.
 * putDocument saves the table on every store before writing the file. Pair orders files by
 * last-modified time, oldest first.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.util.DateUtil;
import com.telroren.logipolVision.util.VisionToolkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

public class Cache {
    /**
     * Files last modified more than this many days before now are deleted by vider.
     */
    private int joursPersistance = 3;
    private String hashtablePath = Constants.DIR_CACHE + "/hashtable.tmp";

    private Hashtable<String, String> documents;

    public Cache() {
	vider();
	if (documents == null) {
	    documents = readHashtable();
	}
    }

    // Supprime les fichiers trop anciens puis ceux au-delà de 200
    private void vider() {
	File[] listeFichiersCache = getListeFichiersParDate();
	if (listeFichiersCache != null && listeFichiersCache.length > 0) {
	    int deleted = 0;
	    Pair[] pairs = new Pair[listeFichiersCache.length];
	    for (int i = 0; i < listeFichiersCache.length; i++) {
		pairs[i] = new Pair(listeFichiersCache[i]);
	    }
	    Arrays.sort(pairs);
	    for (int i = 0; i < listeFichiersCache.length; i++) {
		listeFichiersCache[i] = pairs[i].fichier;
	    }
	    // With joursPersistance at 3, a file modified four days ago falls before now minus three
	    // days and is deleted.
	    for (File file : listeFichiersCache) {
		if (new Date(file.lastModified())
			.before(DateUtil.ajouteJours(new Date(),
				-joursPersistance))) {
		    file.delete();
		    deleted++;
		}
		if (deleted > 0) {
		    listeFichiersCache = getListeFichiersParDate();
		}
	    }
	    // Example: if 230 files remain after aging, indices 0 to 29, the 30 oldest, are deleted,
	    // leaving 200.
	    if (listeFichiersCache.length > 200) {
		// la liste va du plus ancien au plus récent : on supprime les plus anciens
		for (int i = 0; i < listeFichiersCache.length - 200; i++) {
		    File fichier = listeFichiersCache[i];
		    if (fichier != null) {
			fichier.delete();
			deleted++;
		    }
		}
	    }
	}
    }

    private void saveHashtable() {
	try {
	    FileOutputStream fos = new FileOutputStream(hashtablePath);
	    ObjectOutputStream oos = new ObjectOutputStream(fos);
	    oos.writeObject(documents);
	    oos.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    @SuppressWarnings("unchecked")
    private Hashtable<String, String> readHashtable() {
	// A missing file gives an empty table, and so does a failed read or unknown class below.
	if (!new File(hashtablePath).exists()) {
	    return new Hashtable<String, String>();
	}
	Hashtable<String, String> hashtable = null;
	try {
	    FileInputStream fileStream = new FileInputStream(hashtablePath);
	    ObjectInputStream objStream = new ObjectInputStream(fileStream);
	    hashtable = (Hashtable<String, String>) objStream.readObject();
	    objStream.close();
	} catch (IOException | ClassNotFoundException e) {
	    e.printStackTrace();
	    hashtable = new Hashtable<String, String>();
	}
	return hashtable;
    }

    private File[] getListeFichiersParDate() {
	// listFiles returns null when the directory is absent or unreadable; that null is returned as
	// is, and vider checks for it.
	File[] listeFichiers = new File(Constants.DIR_CACHE).listFiles();
	if (listeFichiers != null && listeFichiers.length > 0) {
	    Pair[] pairs = new Pair[listeFichiers.length];
	    for (int i = 0; i < listeFichiers.length; i++) {
		pairs[i] = new Pair(listeFichiers[i]);
	    }
	    Arrays.sort(pairs);
	    for (int i = 0; i < listeFichiers.length; i++) {
		listeFichiers[i] = pairs[i].fichier;
	    }
	} else {
	    return listeFichiers;
	}
	return listeFichiers;
    }

    public String toString() {
	return "";
    }

    public Document getDocument(String idDoc) {
	// An unknown id gives a Document with a null comment rather than an exception.
	String commentaire = documents.get(idDoc);
	return new Document(idDoc, commentaire);
    }

    public boolean isDocumentExist(String idDoc) {
	// Both the table entry and the file on disk must be present, so an entry whose file was pruned
	// counts as absent.
	if (documents.containsKey(idDoc)
		&& new File(Constants.DIR_CACHE, idDoc).exists()) {
	    return true;
	} else {
	    return false;
	}
    }

    public void putDocument(Document document, String contenu)
	    throws IOException {
	if (documents.contains(document.getId())) {
	    documents.remove(document.getId());
	}
	// The table is saved before the file is written, so if the write fails, the entry exists
	// without its file and isDocumentExist returns false.
	documents.put(document.getId(), document.getCommentaires());
	saveHashtable();
	File f = new File(Constants.DIR_CACHE, document.getId());
	f.createNewFile();
	byte[] bFile = VisionToolkit.base64ToByteArray(contenu);
	FileOutputStream fos = new FileOutputStream(f);
	fos.write(bFile);
	fos.flush();
	fos.close();
    }

    class Pair implements Comparable {
	public long dateModification;
	public File fichier;

	public Pair(File file) {
	    fichier = file;
	    dateModification = file.lastModified();
	}

	/**
	 * Orders by ascending modification time, so Arrays.sort puts the oldest file first.
	 */
	public int compareTo(Object o) {
	    long autreDate = ((Pair) o).dateModification;
	    return dateModification < autreDate ? -1 : dateModification == autreDate ? 0 : 1;
	}
    }
}
