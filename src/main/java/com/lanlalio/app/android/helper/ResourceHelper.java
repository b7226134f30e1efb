package com.lanlalio.app.android.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.model.QuestManifest;
import com.lanlalio.app.model.Resource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helper class providing utility methods to perform I/O operations. Provides
 * utility methods which do not necessarily use the hardware. 
 */
public class ResourceHelper {
    /**
     * Collects the problems found by validateResourceFile. isQuestComplete resets it to an empty
     * string, so after that call it only describes the most recent quest check.
     */
    public static String validationMessages;

    /**
     * Returns Drawable for resource
     * 
     * @param resource Resource
     * @return Drawable
     * @throws IOException
     */
    public static Drawable getDrawableForResource(Resource resource) throws IOException {
        // The download runs first so that the file named by the resource's UUID exists before the
        // drawable is decoded from its path.
        Downloader.downloadResource(resource);

        return Drawable.createFromPath(getFileForFilename(resource.getUuid()).getAbsolutePath());
    }

    /**
     * Returns a drawable for file with some filename
     * 
     * @param filename String
     * @return Drawable
     */
    public static Drawable getDrawableForFilename(String filename) {
        return Drawable.createFromPath(getFileForFilename(filename).getAbsolutePath());
    }

    /**
     * Returns the contents of the file with some filename
     * 
     * @param filename String
     * @return String
     * @throws IOException
     */
    public static String getFileContentString(String filename) throws IOException {
        return readFile(getFileForFilename(filename));
    }

    /**
     * Returns a file with some filename
     * 
     * @param uuid String
     * @return File
     */
    private static File getFileForFilename(String uuid) {
        // All resources sit directly under ".lanlalio" on external storage, keyed by their UUID or
        // file name.
        File baseDirectory = Environment.getExternalStorageDirectory();
        File dir = new File(baseDirectory, ".lanlalio");
        File file = new File(dir, uuid);
        // Rejects names such as "../x" that resolve outside ".lanlalio". Canonical paths also
        // resolve symbolic links before the comparison.
        if (!isInsideDirectory(dir, file)) {
            throw new IllegalArgumentException("Invalid file name: " + uuid);
        }

        return file;
    }

    /**
     * Returns whether a file lies within a directory
     * 
     * @param dir File
     * @param file File
     * @return Boolean
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as ".lanlalio2" from matching as a
            // prefix. It also means the directory itself never counts as inside.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            // A path that cannot be made canonical counts as outside, so every caller rejects it.
            return false;
        }
    }

    /**
     * Check if downloaded file has correct file-size and file-signature, return false if not
     * 
     * @param uuid Resource UUID
     * @param sizeInBytes Expected size in bytes
     * @return Boolean
     */
    public static boolean validateResourceFile(String uuid, long sizeInBytes) {
        boolean validated = true;
        // A missing file fails at once, before any size or signature check.
        if (!fileExists(uuid)) {
            String result = "\nNot found: " + uuid;
            Log.d("LANLALIO ResourceHelper.validateResource ", result);
            validationMessages += result;
            
            return false;
        }
        File file = newFileFromFilename(uuid);

        // An expected size of 0 or less skips the size check. A wrong size fails only .mp3 and
        // .json files; other types still go on to the signature check.
        if (sizeInBytes > 0 && file.length() != sizeInBytes) {
            //downloaded file has incorrect size
        	if(uuid.endsWith(".mp3") || uuid.endsWith(".json")){            
	            String result = "\nIncorrect file-size: " + uuid + String.format(
	                                        "(%d != %d)", file.length(), sizeInBytes);
	            Log.d("LANLALIO ResourceHelper.validateResource ", result);
	            validationMessages += result;
	            
	            return false;
        	}
        	
        }

        byte[] signature = {};
        try {
            //read the first 10 bytes from file
            signature = readFileSignature(file);
        } catch (IOException e) {
            String result = "\nIOException: " + e + " " + uuid;
            Log.w("LANLALIO ResourceHelper.validateResource ", result);
            validationMessages += result;

            return false;
        }

        // check file signature (magic numbers) if
        // we find jpg, png, gif, html, mp3, json
        
        if (uuid.endsWith(".mp3") && !(   (signature[0] == -1 && (signature[1] == -5 || signature[1] == -6 || signature[1] == -14 || signature[1] == -13))
                                       || (signature[0] == 73 && signature[1] == 68 && signature[2] == 51 ) ))
            validated = false;
        
        // Every check runs with no early return. A uuid without one of these suffixes is never
        // rejected by signature. Java bytes are signed, so a byte such as 0xFF compares as -1.
        if (uuid.endsWith(".jpg") && !(signature[0] == -1 && signature [1] == -40)) {
            validated = false;
        }
        if (uuid.endsWith(".png") && !(signature[0] == -119 && signature [1] == 80 && signature[2] == 78 && signature[3] == 71 && 			signature[4] == 13 && signature[5] == 10 && signature[6] == 26 && signature[7] == 10  )) {
            validated = false;
        }
        if (uuid.endsWith(".gif") && !(signature[0] == 71 && signature[1] == 73 && signature[2] == 70 && signature[3] == 56)) {
            validated = false;
        }
        if (uuid.endsWith(".html") && !(signature[0] == 60)) {
            validated = false;
        }
        if (uuid.endsWith(".json") && !(signature[0] == 123)) {
            validated = false;
        }

        if (!validated) {
            // Hex dump of the first 8 of the 10 bytes read, for the log. For example, bytes -1 and
            // 0 print as "FF 00".
            String magicNumber =  String.format(" %02X ", signature[0])
                                                + String.format("%02X ", signature[1])
                                                + String.format("%02X ", signature[2])
                                                + String.format("%02X ", signature[3])
                                                + String.format("%02X ", signature[4])
                                                + String.format("%02X ", signature[5])
                                                + String.format("%02X ", signature[6])
                                                + String.format("%02X ", signature[7]);
            String result = "\nInvalid file-signature: " + uuid + magicNumber;
            Log.e("LANLALIO ResourceHelper.validateResource ", result);
            validationMessages += result;
        }

        return validated;
    }

    /**
     * Returns 10 byte array from file
     * 
     * @param file File
     * @return Byte-array
     * @throws IOException
     */
    private static final byte[] readFileSignature(File file) throws IOException {
        // Maps the first 10 bytes, or the whole file if it is shorter, read-only; missing bytes
        // stay 0. Callers index up to signature[7]. Closing the stream in finally also closes its
        // channel.
        byte[] signature = {};

        FileInputStream fis = new FileInputStream(file);
        try {
            FileChannel channel = fis.getChannel();
            long startPosition = 0;
            long signatureLength = Math.min(10, channel.size());
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, startPosition,
                    signatureLength);
            signature = new byte[10];
            buffer.get(signature, 0, (int) signatureLength);
        } finally {
            fis.close();
        }

        return signature;
    }

    /**
     * Reads a file and returns its contents
     * 
     * @param file File
     * @return String
     * @throws IOException
     */
    private static String readFile(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            FileChannel channel = fis.getChannel();
            long startPosition = 0;
            // The whole file is mapped at its current size.
            long fileSize = channel.size();
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, startPosition,
                    fileSize);

            // Decoding uses the platform default charset, so how non-ASCII text is read depends on
            // the device.
            return Charset.defaultCharset().decode(buffer).toString();
        } finally {
            fis.close();
        }
    }

    /**
     * Create a new File object from the filename.
     * 
     * @param uuid
     * @return File
     */
    private static File newFileFromFilename(String uuid) {
        // Same location and containment rule as getFileForFilename.
        File baseDirectory = Environment.getExternalStorageDirectory();
        File dir = new File(baseDirectory, ".lanlalio");
        File file = new File(dir, uuid);
        if (!isInsideDirectory(dir, file)) {
            throw new IllegalArgumentException("Invalid file name: " + uuid);
        }

        return file;
    }

    /**
     * Returns whether a certain file exists on disk
     * 
     * @param uuid Resource UUID
     * @return Boolean
     */
    public static boolean fileExists(String uuid) {
        File baseDirectory = Environment.getExternalStorageDirectory();
        File dir = new File(baseDirectory, ".lanlalio");
        // A name that escapes ".lanlalio" makes this return false, whereas getFileForFilename
        // throws.
        if (dir.exists()) {
            File file = new File(dir, uuid);
            if (isInsideDirectory(dir, file) && file.exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copy the standard cordova library into the Lanlalio app's folder: .lanlalio/cordova.js
     * 
     * @param context
     * @throws IOException
     */
    public static void copyCordovaLibToAppResFolder(Context context) throws IOException {            
        // The static flag on LanlalioApp skips the copy once it has succeeded in this process.
        // deleteAllGames clears the flag to force a fresh copy.
        if(!LanlalioApp.cordovaLibCopied) {
	        AssetManager assetManager = context.getAssets();  
	        InputStream in = null;
	        OutputStream out = null;
	        try{              
	            // The asset name carries the bundled version, but the copy is always written as
	            // "cordova.js". isResourceInUseElsewhere treats that name as shared.
	            String cordovaFileName = String.format("www/cordova-%s.js", LanlalioApp.CORDOVA_VERSION);
	            in = assetManager.open(cordovaFileName);
	            File resfolder = new File(Environment.getExternalStorageDirectory() + File.separator + ".lanlalio");
	            if(!resfolder.exists())Log.d("LANLALIO ResourceHelper", "Res folder missing. mkdirs: "+ resfolder.mkdirs());
	            File outFile = new File(resfolder, "cordova.js");
	            Log.d("LANLALIO ResourceHelper", "File:" + resfolder   + " cordova.js");            
	            // createNewFile only reports whether the file was new. The FileOutputStream below
	            // overwrites an existing file either way.
	            Log.d("LANLALIO ResourceHelper", "File creation:" + outFile.createNewFile());
	            out = new FileOutputStream(outFile);
	            copyFile(in, out);
	            Log.d("LANLALIO ResourceHelper", "lib copied");
	            // Set only after a complete copy, so an exception leaves it false and the next
	            // call tries again.
	            LanlalioApp.cordovaLibCopied = true;
	        }
	        finally {
	            if (in != null) in.close();
	            if (out != null) {
	                out.flush();
	                out.close();
	            }
	        }
        }
    }

    /**
     * Copies one stream into another
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1. Neither stream is closed here; callers own
        // them.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copy the image from the LanlalioApp sandbox into the SD-card folder ".lanlalio/queue"
     * 
     * @param filePath
     * @throws IOException
     */
    public static void copyImageFromTempToSD(String filePath) throws IOException {              
        // Keeps the part after the last "/", e.g. "/a/b/img_1.jpg" becomes "img_1.jpg". A path
        // with no "/" is kept whole, because lastIndexOf returns -1.
        String simpleName = filePath.substring(filePath.lastIndexOf("/")+1);
        File in = new File(filePath);
        File baseDirectory = Environment.getExternalStorageDirectory();
        File resourceDirectory = new File(baseDirectory, ".lanlalio");
        File queue = new File(resourceDirectory, "queue");
        if(!queue.exists()){
            queue.mkdirs();            
        }
        File out = new File(queue, simpleName);
        // A file of the same name already in queue is overwritten.
        copyFile(in, out);
    }

    /**
     * Uses FileChannel to copy a file to a certain location
     * 
     * @param sourceFile File
     * @param destFile File
     * @throws IOException
     */
    static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = null;

        try {
            destination = new FileOutputStream(destFile).getChannel();
            // One transferTo call copies from position 0 up to the source size at call time.
            source.transferTo(0, source.size(), destination);
        } finally {
            if (source != null) source.close();
            if (destination != null) destination.close();
        }
    }

    /**
     * Deletes the game resources (MRM, icon and manifest file) of a quest.
     * 
     * @param quest
     */
    public static void uninstallGame(Quest quest) {
        // Only the MRM and the icon are deleted, unless reported as shared. Other manifest
        // resources stay on disk, and the manifest file is always removed.
        QuestManifest manifest = quest.getManifest();

        // uninstall MRM
        Resource mrm = manifest.getMrm();
        if (!isResourceInUseElsewhere(mrm, quest)) {
            deleteResource(mrm);
        }

        // uninstall icon
        Resource icon = manifest.getIcon();
        if (!isResourceInUseElsewhere(icon, quest)) {
            deleteResource(icon);
        }

        deleteQuestManifestFile(quest);

        // TODO: do something with files when resource is in use elsewhere
    }

    private static void deleteQuestManifestFile(Quest quest) {
        String filename = quest.getManifestFileName();
        if (fileExists(filename)) {
            getFileForFilename(filename).delete();
            Log.d("LANLALIO ResourcesHelper", "Deleted: " + filename);
        }
    }

    /**
     * Deletes a resource (Resource uuid is file name)
     */
    private static void deleteResource(Resource resource) {
        if (fileExists(resource.getUuid())) {
            getFileForFilename(resource.getUuid()).delete();
            Log.d("LANLALIO ResourcesHelper", "Deleted: " + resource.getUuid());
        }
    }

    /*
     * Meant to check whether the resource is still used by another quest;
     * currently only the shared cordova.js is reported as in use.
     */
    static boolean isResourceInUseElsewhere(Resource res, Quest excludedQuest) {
        // Only "cordova.js" is reported as shared. The quest argument is not consulted.
        if (res.getUuid().equals("cordova.js")) {
            return true;
        }

        return false;
    }

    /**
     * Deleting all games from external storage folder
     * 
     * @param edit
     * @param context
     * @throws IOException
     */
    public static boolean deleteAllGames(SharedPreferences.Editor edit, Context context) throws IOException {
        // The installed list is cleared and committed before any file is touched, so it ends up
        // empty even if deletion fails.
        edit.putString("installed_games", "");
        edit.commit();
        
        File baseDirectory = Environment.getExternalStorageDirectory();
        File resourceDirectory = new File(baseDirectory, ".lanlalio");
        
        File stringDirectory = new File(resourceDirectory, "stringstore");
        // Subdirectories are not recursed into. "stringstore" is emptied explicitly, while "queue"
        // and any other subdirectory keep their contents.
        deleteFilesInDirectory(stringDirectory);
        // The return value reflects only the top-level directory, not stringstore.
        boolean success = deleteFilesInDirectory(resourceDirectory);
        
        LanlalioApp.cordovaLibCopied = false;
        // The deletion above removed .lanlalio/cordova.js, so it is copied back here.
        copyCordovaLibToAppResFolder(context);
        
        return success;        
    }

    /**
     * Deletes all files in a directory
     * 
     * @param dir File
     * @return Boolean
     */
    private static boolean deleteFilesInDirectory(File dir) {
        int countFilesInDir = 0;
        int countDeletedFiles = 0;
        if(dir.isDirectory()){
            // Subdirectories are subtracted from the count, so true means every plain file was
            // deleted. A path that is not a directory counts as success.
            countFilesInDir = dir.list().length;
                for (String child : dir.list()) {
                    File file = new File(dir, child);
                    if (file.isDirectory()) {
                        countFilesInDir--;
                    } else {
                        boolean succ = file.delete();
                        if (succ) {
                            countDeletedFiles++;
                        }
                    }
                }
            
        } else {
            return true;
        }       
        return (countFilesInDir == countDeletedFiles);
    }

    /**
     * Saves ImageId to file
     * 
     * @param filePath String
     * @param id String
     * @throws IOException
     */
    public static void saveImageIdToFile(String filePath, String id) throws IOException {
        // The id file is the image name plus ".id", e.g. "img_1.jpg.id". It sits in queue beside
        // the copy made by copyImageFromTempToSD, and collectUploadFiles pairs the two by this
        // name.
        String simpleName = filePath.substring(filePath.lastIndexOf("/") + 1);
        File baseDirectory = Environment.getExternalStorageDirectory();
        File resourceDirectory = new File(baseDirectory, ".lanlalio");
        File queue = new File(resourceDirectory, "queue");
        if (!queue.exists()) {
            queue.mkdirs();
        }
        File idFile = new File(queue, simpleName + ".id");
        
        FileWriter fw = new FileWriter(idFile.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(id);
        bw.close();
    }

    /**
     * saves result to file
     * 
     * @param fileName String
     * @param result String
     * @throws IOException
     */
    public static void saveResultToFile(String fileName, String result) throws IOException {
        File baseDirectory = Environment.getExternalStorageDirectory();
        File resourceDirectory = new File(baseDirectory, ".lanlalio");
        File queue = new File(resourceDirectory, "queue");
        if (!queue.exists()) {
            queue.mkdirs();
        }
        // fileName is used directly, under the same containment rule as resources. An
        // existing result file is overwritten.
        File resultFile = new File(queue, fileName);
        if (!isInsideDirectory(queue, resultFile)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        
        FileWriter fw = new FileWriter(resultFile.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(result);
        bw.close();
    }

    /**
     * Checks whether everything necessary to run the quest is installed
     * 
     * @param quest
     * @return Boolean
     */
    public static boolean isQuestComplete(Quest quest) {
        // Resetting here makes the messages cover only this quest.
        validationMessages = "";
        boolean valid = true;
        QuestManifest questmanifest = quest.getManifest();
        List<Resource> listResource = new LinkedList<Resource>();
        listResource.add(questmanifest.getEngine());
        listResource.add(questmanifest.getMrm());
        listResource.addAll(questmanifest.getResources());
        
        // every resource is validated so that all problems end up in validationMessages
        for (Resource resource : listResource) {
            // Checks the engine, the MRM, then every listed resource. All of them are checked even
            // after a failure, so each problem is recorded.
            boolean resourceValid = validateResourceFile(resource.getUuid(), resource.getSize());
            if (!(valid && resourceValid)) {
                valid = false;
            }
        }

        // The manifest file is checked last; its message is appended without a leading newline.
        if (!fileExists(quest.getManifestFileName())) {
            validationMessages += " No Manifest file saved";
            valid = false;
        }

        if (!valid) {
            Log.w("LANLALIO ResourceHelper", "Quest bad: " + quest.getIdentifier() + validationMessages);
        } else {
            Log.w("LANLALIO ResourceHelper", "Quest verified as complete '" + quest.getIdentifier());
        }

        return valid;
    }
    
    /**
     * Returns a map with the id of an image and its path on the smartphone
     * Checks whether for all images an id is present, if not it deletes the corresponding files
     * 
     * @return Map<String, File>
     */
    public static Map<String, File> collectUploadFiles() {
        File baseDirectory = Environment.getExternalStorageDirectory();
        File resourceDirectory = new File(baseDirectory, ".lanlalio");
        File queue = new File(resourceDirectory, "queue");
        // Ensures there is a directory for listFiles to read.
        if (!queue.exists()) {
            queue.mkdirs();
        }
        Map<String, File> fileIdList = new HashMap<String, File>();
        for (File file : queue.listFiles()) {
            // Any name ending in "id" counts as an id file and is skipped. Every other file is
            // treated as an upload candidate.
            if (!file.getName().endsWith("id")) {
                try {
                    // Reads the companion "<name>.id". If it is missing, the IOException path
                    // below deletes the candidate.
                    String id = readFile(new File(file.getAbsolutePath() + ".id"));
                    // if we read the id twice, delete the one already saved before
                    if (fileIdList.containsKey(id)) {
                        Log.w("LANLALIO ResourceHelper", "Found file with duplicate id (" + id+"), deleting older file and its id-file now!");
                        
                    	new File(fileIdList.get(id).getAbsolutePath() + ".id").delete();
                    	
                        fileIdList.get(id).delete();
                        
                    }
                    
                    fileIdList.put(id, file);
                    
                } catch (IOException ioe) {
                	//handle the special case where we have the image file but not its *.id file
                    Log.w("LANLALIO ResourceHelper", "No id for file " + file.getName() + " found, deleting it!");
                    
                    file.delete();
                    
                }
            }
        }
        
        return fileIdList;
    }

    /**
     * Returns whether there are any files left to sync
     * 
     * @return Boolean
     */
    public static boolean hasFilesToSync() {
        // Not read-only: collecting also deletes files without an id and files with duplicate ids.
        return collectUploadFiles().size() > 0;
    }

    /**
     * Checks cordova library
     * 
     * @param context
     * @throws IOException
     */
    public static void checkCordovaLibrary(Context context) throws IOException {
        Log.d("LANLALIO ResourceHelper", "copying cordova library");              
        copyCordovaLibToAppResFolder(context);
    }
    
    /**
     * The number of bytes of available space on the external storage (ExternalStorageDirectory)
     * 
     * @return The number of available bytes
     */
    public static long getAvailableSDCardspace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = (long) stat.getAvailableBlocks() *(long) stat.getBlockSize();        
        return bytesAvailable;
    }
}
