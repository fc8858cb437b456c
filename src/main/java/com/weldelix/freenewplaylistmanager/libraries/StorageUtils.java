/*
 * Finds storage volumes and maps between filesystem paths and Storage Access Framework documents.
 * getStorageVolumes merges primary external storage with mount points read from /proc/mounts, and
 * the path helpers and the cursor builder pick from that list by description text.
 * getPathFromTreeUri turns a tree URI's document ID into an absolute path by finding its volume
 * through reflection on StorageManager. findDocumentFile uses that mapping to find a writable
 * document for a File under a persisted tree permission, which copyFileToDocument needs before it
 * can write. copyFile instead writes directly through java.io.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A helper class to manage external storage volumes.
 */
public class StorageUtils {

  private  static final get_Default_Path defaultPath = new get_Default_Path();



    /**
     * Tree document IDs have the form volume:relative, so "primary:Music/Lists" gives
     * "Music/Lists". "primary:" splits to a single element because trailing empty strings are
     * dropped, and the separator is returned to stand for the volume root.
     */
    private static String getRelativePath(Uri treeUri) {
        final String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
        if (split.length >= 2 && split[1] != null) {
            return split[1];
        } else {
            return File.separator;
        }
    }

  /**
   * Immutable record of one volume. Non-removable storage gets volumeNumber -1, and removable ones
   * are numbered from 1 in the order getStorageVolumes finds them.
   */
  static public class VolumeInfo {
        public final String path;
        public final boolean readOnly;
        public final boolean removable;
        public final String description;
        /**
         * The volume is really the nth removable volume
         */
        public final int volumeNumber;

        VolumeInfo(String path, boolean readOnly, boolean removable, int volumeNumber) {
            this.path = path;
            this.readOnly = readOnly;
            this.removable = removable;
            this.volumeNumber = volumeNumber;
            // Assigned last because it reads removable, readOnly and volumeNumber, which must
            // already be set.
            description = computeDescription();
        }

        /**
         * A removable, read-only second card gives "SD card 2 (Read only)", and the first card
         * just "SD card". getSdCardPath and getInternalStoragePath search for these texts, so
         * changing them changes what those methods return.
         */
        public String computeDescription() {
            StringBuilder desc = new StringBuilder();
            if (!removable) {
                desc.append("Internal Storage");
            } else if (volumeNumber > 1) {
                desc.append("SD card " + volumeNumber);
            } else {
                desc.append("SD card");
            }
            if (readOnly) {
                desc.append(" (Read only)");
            }
            return desc.toString();
        }
    }

    /**
     * Returns null for a null URI or for a volume ID that getVolumePathById cannot resolve.
     * Trailing separators are trimmed from both parts before they are joined: volume
     * "/storage/emulated/0" with ID "primary:Music" yields "/storage/emulated/0/Music", while
     * "primary:" leaves an empty relative part and yields the volume path alone.
     */
    public static String getPathFromTreeUri(Uri uri, Context context) {
        if (uri == null)
            return null;

        String volumePath = getVolumePathById(getVolumeId(uri), context);
        if (volumePath == null)
            return null;
        if (volumePath.endsWith(File.separator))
            volumePath = volumePath.substring(0, volumePath.length() - 1);

        String documentPath = getRelativePath(uri);
        if (documentPath.endsWith(File.separator))
            documentPath = documentPath.substring(0, documentPath.length() - 1);

        if (documentPath != null && documentPath.length() > 0) {
            if (documentPath.startsWith(File.separator))
                return volumePath + documentPath;
            else
                return volumePath + File.separator + documentPath;
        } else
            return volumePath;
    }


    /**
     * The list is empty when no /proc/mounts line matches or the file cannot be read, because
     * primary storage is only added inside the loop.
     */
    public static List<VolumeInfo> getStorageVolumes() {
        List<VolumeInfo> volumes = new ArrayList<VolumeInfo>();

        // the primary external storage is added first, further volumes are read from /proc/mounts
       String intern = Environment.getExternalStorageDirectory().getPath();
        boolean intRemovable = Environment.isExternalStorageRemovable();
        String internalState = Environment.getExternalStorageState();
        boolean intMounted = (internalState.equals(Environment.MEDIA_MOUNTED) ||
                internalState.equals(Environment.MEDIA_MOUNTED_READ_ONLY));

        boolean intReadonly = false;
        intReadonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        HashSet<String> paths = new HashSet<String>();
        // Counter shared by the primary entry, when it is removable, and by each mount added
        // below, which gives SD card numbers 1, 2 and so on.
        int curVolume = 1;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("vfat") || line.contains("/mnt") || line.contains("/storage") || line.contains("sdcardfs")) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    // Each /proc/mounts line holds device, mount point, type and comma-separated
                    // options, so the fourth token carries the ro flag.
                    tokens.nextToken(); //device
                    String mountpoint = tokens.nextToken(); //mountpoint
                    tokens.nextToken(); //file system type
                    List<String> flags = Arrays.asList(tokens.nextToken().split(","));
                    boolean readonlyflag = flags.contains("ro");

                    boolean changed=false;
                    // Runs on the first matching line while primary storage is mounted. It puts
                    // the primary volume at index 0 and skips that line without examining it as a
                    // mount point.
                    if (!paths.contains(intern) && intMounted) {
                        paths.add(intern);
                        volumes.add(0, new VolumeInfo(intern,
                                intReadonly, intRemovable,
                                intRemovable ? curVolume++ : -1));
                        continue;
                    }

                                   // A mount point that is a prefix of an already recorded path is
                                   // skipped; with "/storage/emulated/0" recorded,
                                   // "/storage/emulated" is rejected. This also stops the same
                                   // mount point from being added twice.
                                   for(String path: paths){
                                       changed = changed || path.startsWith(mountpoint);
                                   }
                    if ((!line.contains("/mnt/secure")) && (!changed)
                            && (!line.contains("/mnt/asec"))
                            && (!line.contains("/mnt/obb"))
                            && (!line.contains("/dev/mapper"))
                            && (!line.contains("/dev/block"))
                            && (!line.contains("/data/knox"))
                            && (!line.contains("tmpfs"))) {
                                        DocumentFile documentFile = DocumentFile.fromFile(new File(mountpoint));
                                        // Only directories that can be listed become volumes, and
                                        // every entry added here is marked removable.
                                        if (documentFile.isDirectory() && documentFile.listFiles() != null) {
                                            paths.add(mountpoint);
                                            volumes.add(new VolumeInfo(mountpoint, readonlyflag,
                                                    true,
                                                    curVolume++));
                                        }
                        }
                    }




            }
        } catch (FileNotFoundException e) {
            // A read error ends the scan, and the volumes found so far are still returned.
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e2) {}
        }
        return volumes;
    }

    /**
     * Returns the part before the first colon, for example "primary" from "primary:Music", which
     * getVolumePathById then matches.
     */
    private static String getVolumeId(Uri treeUri) {
        final String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
        if (split.length > 0)
            return split[0];
        else
            return null;
    }

    /**
     * Finds the volume list through reflection. Any failure, including a method lookup that leaves
     * a method null, ends in the outer catch and returns null. An ID that matches no volume also
     * returns null.
     */
    private static String getVolumePathById(String volumeId, Context a_Context) {
        try {
            StorageManager mStorageManager = (StorageManager)a_Context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = null;
            Method getPath = null;
            Method getDirectory = null;
            Method getUuid = null;
            Method isPrimary = null;
            try {



                                // Above Android Q the volume path comes from getDirectory, a File
                                // converted with toString; earlier versions use the getPath
                                // String.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                    getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                                    getDirectory = storageVolumeClazz.getMethod("getDirectory");
                                } else {
                                    getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                                    getPath = storageVolumeClazz.getMethod("getPath");
                                }

                getUuid = storageVolumeClazz.getMethod("getUuid");

                isPrimary = storageVolumeClazz.getMethod("isPrimary");
            } catch (NoSuchMethodException | SecurityException ex) {
                ex.printStackTrace();
            }
            Object result = getVolumeList.invoke(mStorageManager);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String uuid = (String)getUuid.invoke(storageVolumeElement);
                // The ID "primary" is matched by the isPrimary flag and any other ID by the
                // volume's UUID; the first volume that matches either way wins.
                Boolean primary = (Boolean)isPrimary.invoke(storageVolumeElement);

                // primary volume?
                if (primary && "primary".equals(volumeId))
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        return  getDirectory.invoke(storageVolumeElement).toString(); }
                    else { return (String)getPath.invoke(storageVolumeElement); }

                // other volumes?
                if (uuid != null && uuid.equals(volumeId)){
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        return  getDirectory.invoke(storageVolumeElement).toString(); }
                    else {  return (String)getPath.invoke(storageVolumeElement);}

                }
            }

            // not found.
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

  /**
   * Returns the path of the first volume whose description contains "sd card". If there is none,
   * the loop ends on the last volume's path, and an empty list gives null.
   */
  public static String getSdCardPath(Context context){

    String path=null;
      List<VolumeInfo> volumes = StorageUtils.getStorageVolumes();
      for (int i=0; i<volumes.size(); i++){
          VolumeInfo vi = volumes.get(i);
          path = vi.path;
          String desc = vi.description.toLowerCase();
          if(desc.contains("sd card")){
              break;
          }

      }

    return  path;

  }

  /**
   * Builds a three-column cursor whose column names come from string resources. Each volume whose
   * lowercased description contains the R.string.sdcard text adds one row holding that lowercased
   * description, the path and the removable flag.
   */
  public static MatrixCursor buildVolumeCursor(Context context){
    String   string = context.getString(R.string.displayname);

    String [] strings = new String [3];
   strings [0] = string;
    strings [1] = context.getString(R.string.mount);
    strings [2] = context.getString(R.string.removable);
    MatrixCursor matrixCursor = new MatrixCursor(strings);

      List<VolumeInfo> volumes = StorageUtils.getStorageVolumes();

      for (int i=0; i<volumes.size(); i++){
          VolumeInfo vi = volumes.get(i);
          String path = vi.path;
          String desc = vi.description.toLowerCase();
          boolean removable = vi.removable;
           if(desc.contains(context.getString(R.string.sdcard))){

                matrixCursor.newRow().
                      add(context.getString(R.string.displayname), desc).
                        add(context.getString(R.string.mount),path).
                        add(context.getString(R.string.removable),removable);
          }


      }
      return matrixCursor;

  }

    /**
     * Returns the first volume described as Internal Storage, a description only non-removable
     * volumes get. Otherwise it returns the last volume's path, or null for an empty list.
     */
    public static String getInternalStoragePath(){
        String path=null;
        List<VolumeInfo> volumes = StorageUtils.getStorageVolumes();
        for (int i=0; i<volumes.size(); i++){
            VolumeInfo vi = volumes.get(i);
            path = vi.path;
            String description = vi.description;
            if(description.contains("Internal Storage")){
                break;
            }
        }
        return path;
    }




        /**
         * Each persisted tree permission is resolved to a filesystem path. The first one that
         * equals or contains aFile decides the result, and later permissions are not tried even
         * when its document is missing or not writable. Returns null when no permission contains
         * the file.
         */
        public  DocumentFile findDocumentFile(File aFile, Context c)  {

            // use the persisted tree URI permissions


              List<UriPermission> uris = c.getContentResolver().getPersistedUriPermissions();

            for (int i=0; i<uris.size(); i++){
            }
            for (UriPermission uri:
                    uris) {
                Uri treeUri = uri.getUri();

                DocumentFile pickedDir = DocumentFile.fromTreeUri(c,treeUri);

                String permittedPath = getPathFromTreeUri( treeUri, c);



                // check the path is the files path (or higher higher up the filesystem)
                if (permittedPath!=null && (aFile.getAbsolutePath().equals(permittedPath)
                        || aFile.getAbsolutePath().startsWith(permittedPath + File.separator))) {

                    // Names are collected leaf first: with permitted path
                    // "/storage/emulated/0/Music" and file
                    // "/storage/emulated/0/Music/Lists/a.m3u", the list becomes ["a.m3u",
                    // "Lists"].
                    List<String> paths = new ArrayList<>();
                    try {
                        String lpath = aFile.getAbsolutePath();
                        String permitted = permittedPath;
                        // collect the names from the file up to the permitted directory
                        for (;!permitted.equals(lpath);) {
                            // aFile is reassigned as the walk climbs, so after the loop it points
                            // at the permitted directory. An exception here is logged, and the
                            // names gathered so far are used.
                            File tmpFile = aFile.getParentFile();
                            String namey = aFile.getName();
                            paths.add (namey);
                            aFile = tmpFile;
                            lpath = aFile.getAbsolutePath();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    DocumentFile documentFile = null;
                    // An empty list means aFile is the permitted directory itself, so the tree
                    // root document is used.
                    if (paths.size()==0) {
                        documentFile = DocumentFile.fromTreeUri(c, pickedDir.getUri());
                    } else {
                        // Descends from the tree root by walking the list in reverse, so the name
                        // nearest the root comes first; findFile returns null for a name that does
                        // not exist.
                        for (int j=(paths.size())-1;j>=0;j--) {
                            if (documentFile==null) {

                                documentFile = pickedDir.findFile(paths.get(j));
                            } else {
                                documentFile = documentFile.findFile(paths.get(j));
                            }
                        }
                    }
                    // A document that is found but cannot be written counts as not found.
                    if (documentFile!=null && documentFile.canWrite()) {
                        return documentFile;
                    } else {
                        break;
                    }
                }
            }
            return null;
        }


        /**
         * aPath is the source and aFile the destination's filesystem path. Returns null on
         * success, the exception message when opening or copying fails, or the setpermissions
         * string when findDocumentFile finds no writable document.
         */
        public  String copyFileToDocument(Context context, String aPath,  File aFile  ) {
            String status = null;

            ContentResolver resolver = context.getContentResolver();

        DocumentFile documentFile = findDocumentFile(aFile,context);
        if(documentFile!=null){
            // Mode "wt" opens the document for writing and truncates it, so a shorter source
            // leaves no old bytes behind; try-with-resources also closes both streams.
            try (InputStream iStream = new FileInputStream(aPath);
                 OutputStream oStream = resolver.openOutputStream(documentFile.getUri(), "wt")) {
                byte[] buffer = new byte[1024];
                int read;

                // Copies in 1024-byte chunks and writes only the count read each time, so a final
                // partial chunk is not padded.
                while ((read = iStream.read(buffer)) != -1) {
                    oStream.write(buffer, 0, read);
                }
                iStream.close();
                oStream.flush();
                oStream.close();
            } catch (FileNotFoundException e) {
                status = e.getMessage();

            } catch (Exception e) {
                status = e.getMessage();


            }

        }  else{

            status = context.getString(R.string.setpermissions);
        }
        return status;

    }

  /**
   * Copies aPath into aFile with java.io, replacing the file's contents. Returns null on success
   * and the exception message on failure, for example when the source is missing or the
   * destination cannot be opened.
   */
  public String copyFile(String aPath,  File aFile ){
      String status = null;
      try (InputStream iStream = new FileInputStream(aPath);
           OutputStream oStream = new FileOutputStream(aFile)) {
          byte[] buffer = new byte[1024];
          int read;

          while ((read = iStream.read(buffer)) != -1) {
              oStream.write(buffer, 0, read);
          }
          iStream.close();
          oStream.flush();
          oStream.close();

          status = null;
      } catch (FileNotFoundException e) {
          status =  e.getMessage();
          e.printStackTrace();

      } catch (Exception e) {
          status =  e.getMessage();
          e.printStackTrace();
      }
        return status;
  }


}
