/*
 * Creates, moves, renames and deletes local files in one of two ways chosen by
 * PlatformChecks.isDocumentFallbackEnabled(): through the Storage Access Framework with
 * DocumentFile objects when it returns true, and through ShellFileUtils otherwise. A SAF path is
 * resolved by finding the storage volume that contains it, taking the persisted write grant for
 * that volume as a tree DocumentFile, and then reaching the child either by building its document
 * URI directly or by walking the path one segment at a time. Resolved handles are kept in a
 * path-keyed cache in the single instance, and moveFile and deleteFile evict the old path. A
 * volume root with no grant posts an IndexedPath event and throws SAFPermissionException.
 */
package com.cv.filemanager.operation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.cv.filemanager.R;
import com.cv.filemanager.adapter.FolderScope;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.smb.MimeTypes;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.exceptions.RootNotPermittedException;
import com.cv.filemanager.exceptions.SAFPermissionException;
import com.cv.filemanager.files.FileProviderUtils;
import com.cv.filemanager.filemanager.FileTypeResolver;
import com.cv.filemanager.filemanager.PlatformChecks;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;
import com.cv.filemanager.utils.ShellFileUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;

public class DocumentFileManager {
    /**
     * Created lazily on the first getInstance call; the constructor is private.
     */
    private static DocumentFileManager instance;
    /**
     * Maps absolute paths to DocumentFile handles; cacheDocumentFile and resolveChild add entries,
     * and evictDocumentFile removes them one at a time.
     */
    private HashMap<String, DocumentFile> documentFileCache = new HashMap();

    private DocumentFileManager() {}

    public static DocumentFileManager getInstance() {
        if(instance==null)
            instance= new DocumentFileManager();
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Uri findPersistedUri(String path) {
        // Returns the first persisted write grant whose tree name equals the last segment of path,
        // or null when none matches.
        Iterator permissions = SFMApp.getAppContext().getContentResolver()
                .getPersistedUriPermissions().iterator();
        while (permissions.hasNext()) {
            Uri uri = matchPermission((UriPermission) permissions.next(), path);
            if (uri != null) {
                return uri;
            }
        }
        return null;
    }

    /**
     * Reflective construction through the declared constructor of TreeDocumentFile with a null first
     * argument. resolveDocumentFile and loadDocumentFile do the same. Reflection exceptions go to
     * the caller.
     */
    public static DocumentFile newDocumentFile(String uri) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class documentFileClazz = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
        Constructor constructor = documentFileClazz.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
        constructor.setAccessible(true);
        return (DocumentFile) constructor.newInstance(null, SFMApp.getAppContext(), Uri.parse(uri));
    }

    /**
     * Moves a file
     */
    public  void moveFile(SFile from,SFile to)throws SFMException{
        // With the fallback off, the shell moves by full paths; with it on, the document is
        // renamed in place to the trimmed name of to, and the parent of to is not used.
        if(!PlatformChecks.isDocumentFallbackEnabled()){
            ShellFileUtils.moveFile(from.getPath(),to.getPath());
        }else {
            boolean result;
            result = getDocumentFile(from).renameTo(FileManagerUtils.trimString(to.getName()));
            if (!result) {
                throw SFMException.renameFailed(to.getPath(),null);
            } else {
                // The cache entry for the old path is dropped because that path no longer names
                // this document.
                evictDocumentFile(from.getPath());
            }
        }
    }
    public DocumentFile createDirectory(SFile sfile)throws SFMException,IOException{
        if(PlatformChecks.isDocumentFallbackEnabled()) {
            String path = sfile.getParentPath();
            // resolveFromPath throws for a parent outside every storage volume or for a volume
            // without a grant.
            DocumentFile parent = resolveFromPath(path);
            DocumentFile dir = parent.createDirectory(FileManagerUtils.trimString(sfile.getName()));
            if(dir==null) {
                // A null result when the parent has no usable space is reported as out of space;
                // any other null becomes a generic failure that carries the current stack.
                if(new File(sfile.getParentPath()).getUsableSpace()==0)
                    throw SFMException.noSpace();

                Exception ex= new Exception("Unknown reason, not able to create directory. SFile:"+sfile.getLogInfo());
                ex.setStackTrace(Thread.currentThread().getStackTrace());
                throw SFMException.createDirectoryFailed(sfile.getName(), ex, true);
            }
            // Fills sfile from the new directory so that it describes what was created.
            syncFile(sfile.getParentPath(), dir, sfile);
            return dir;
        }else {
            // Without the fallback, the shell creates the folder only when direct creation is not
            // possible, and this branch returns null in every case.
            if(!FileProviderUtils.canCreateDirectly(SFMApp.getAppContext(),new File(sfile.getPath()))) {
                ShellFileUtils.createDirectory(sfile.getParentPath(), sfile.getName());
                LocalFileSystem.populateSFile(new File(sfile.getPath()), sfile.getLocationType(), sfile);
            }
        }
        return null;
    }
    public String getStorageRoot(String from) {
        Iterator scopes = MimeTypes.getStorageVolumes(SFMApp.getAppContext()).iterator();
        FolderScope scope = null;
        // Returns the first volume whose path is a prefix of from, in the order getStorageVolumes
        // gives, or null when none is.
        while(scopes.hasNext()){
            scope= (FolderScope)scopes.next();
            if(from.startsWith(scope.getPath())){
                return scope.getPath();
            }
        }
        return null;
    }
    public void evictDocumentFile(String path){
        documentFileCache.remove(path);
    }

    public boolean isStorageRoot(String path){
        Iterator scopes = MimeTypes.getStorageVolumes(SFMApp.getAppContext()).iterator();
        while(scopes.hasNext()){
            FolderScope scope= (FolderScope)scopes.next();
            // Uses exact string equality, so a subfolder of a volume is not a root.
            if(scope.getPath().equals(path)){
                return true;
            }
        }
        return false;
    }
    public static SFile syncFile(String parentPath, DocumentFile document, SFile sfile){
        // The local File built from the parent path and the document name fills sfile first, and
        // updateFileInfo then overwrites the type, size and time with the document's values.
        File file = new File(FileManagerUtils.joinPaths(parentPath, document.getName()));
        LocalFileSystem.populateSFile(file, sfile.getLocationType(), sfile);
        updateFileInfo(document,sfile);
        return sfile;
    }
    public DocumentFile getDocumentFile(SFile file)throws SFMException{
        DocumentFile documentFile= null;
        // A DocumentFile already attached to the SFile is used without checking it against the
        // path.
        if(file.getDocumentFile()!=null)
            documentFile=file.getDocumentFile();
        else documentFile=resolveFromPath(file.getPath());
        // Also reached when resolveFromPath returns null, which happens whenever the fallback is
        // off.
        if(documentFile==null)
            throw SFMException.fileNotFound(file.getPath(),null);
        return documentFile;
    }
    public static void updateFileInfo(DocumentFile d,SFile f){
        f.setDocumentFile(d);
        // The size is set only for files, so a directory keeps whatever size the SFile already
        // had.
        if (d.isDirectory()) {
            f.setType(SFile.Type.DIRECTORY);
        } else {
            f.setSize(d.length()).setType(SFile.Type.FILE);
        }
        f.setLastModified(d.lastModified());
    }
    public DocumentFile getDocumentFileForPath(String path)
            throws SFMException {
        // A cached path returns at once, before any grant lookup.
        if (this.documentFileCache.containsKey(path)) {
            return this.documentFileCache
                    .get(path);
        }
        DocumentFile documentFile = null;

        Uri persistedUri = findPersistedUri(path);
        if (persistedUri != null) {
            documentFile = cacheDocumentFile(persistedUri,
                    path);
        }
        // A path with no matching grant that is not a volume root is denied; a volume root with no
        // grant instead asks for one.
        if (documentFile == null && !isStorageRoot(path)) {
            throw SFMException.accessDenied(path);
        }
        if (documentFile == null) {
            // sticky: the first listing runs before the browser has registered
            EventBus.getDefault().postSticky(
                    new FileBrowserFragment.IndexedPath(42,
                            path));
            throw new SAFPermissionException(SFMApp
                    .getAppContext().getString(
                            R.string.saf_grant_needed));
        }
        return documentFile;
    }
    public DocumentFile createFile(SFile file,boolean autoSync)throws SFMException{
        if(PlatformChecks.isDocumentFallbackEnabled()){
            String parentPath= file.getParentPath();
            // Falls back to the parent from java.io.File when the SFile has no parent path.
            if(TextUtils.isEmpty(parentPath))
                parentPath=new File(file.getPath()).getParent();
            DocumentFile parent= resolveFromPath(parentPath);
            // The MIME type from FileTypeResolver is passed to the provider together with the
            // trimmed name.
            DocumentFile newfile= parent.createFile(FileTypeResolver.getInstance().resolveType(file),FileManagerUtils.trimString(file.getName()));
            if(newfile==null){
                if(new File(parentPath).getUsableSpace()==0)
                    throw SFMException.noSpace();
                Exception e = new Exception("Unknown error, unable to create file.|type:"+FileTypeResolver.getInstance().resolveType(file)+"|SFile:"+file.getLogInfo());
                e.setStackTrace(Thread.currentThread().getStackTrace());
                throw SFMException.createFileFailed(file.getPath(),e ,true);
            }
            // With autoSync false, the caller's SFile is not filled from the new document.
            if(autoSync)
                syncFile(parentPath,newfile,file);
            return newfile;
        }else {
            // Without the fallback, the shell creates the file only when direct creation is not
            // possible, and this branch returns null.
            if(!FileProviderUtils.canCreateFileDirectly(SFMApp.getAppContext(),new File(file.getPath()))) {
                ShellFileUtils.createFile(file.getPath());
                LocalFileSystem.populateSFile(new File(file.getPath()), file.getLocationType(), file);
            }
        }
        return null;
    }
    public void deleteFile(SFile file)throws SFMException{
        if(!PlatformChecks.isDocumentFallbackEnabled()){
            // With the fallback off, nothing is done here when the file can be deleted directly;
            // otherwise the shell deletes it.
            if(!FileProviderUtils.canDeleteDirectly(SFMApp.getAppContext(),new File(file.getPath())))
                ShellFileUtils.deleteFile(file.getPath());
        }else {
            DocumentFile df= getDocumentFile(file);
            boolean deleted = df.delete();
            if (!deleted)
                throw SFMException.deleteFailed(file.getPath(), null);
            else {
                evictDocumentFile(file.getPath());
            }
        }
    }
    public void copyFile(SFile from,SFile to)throws RootNotPermittedException{
        // Always goes through the shell, whatever the fallback setting is.
        ShellFileUtils.copyFile(from.getPath(),to.getPath());
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    DocumentFile cacheDocumentFile(Uri uri, String path) {
        // Stores whatever fromTreeUri returns under path and returns that same value.
        DocumentFile documentFile = DocumentFile.fromTreeUri(SFMApp.getAppContext(),uri);
        this.documentFileCache.put(path, documentFile);
        return documentFile;
    }
    /**
     * For the device path itself, the stored tree URI for the device's unique id is used. Without
     * one, the id goes to SFMApp.pendingUsbDeviceId, the thread sleeps one second, an IndexedPath
     * event is posted and SAFPermissionException is thrown. Other paths go to openDocumentFile.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public DocumentFile resolveDevicePath(UniqueStorageDevice device, String path) throws SAFPermissionException,ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
        String devicePath = device.getPath();
        if (path.equals(devicePath)){
            String uriText;
            if ((uriText = FileManagerUtils.getTreeUri(device.getUniqueID())) != null) {
                return DocumentFile.fromTreeUri(SFMApp.getAppContext(), Uri.parse(uriText));
            }
            SFMApp.getInstance().pendingUsbDeviceId = device.getUniqueID();
            Thread.sleep(1000L);

            EventBus.getDefault().post(new FileBrowserFragment.IndexedPath(421, devicePath));

            throw new SAFPermissionException(SFMApp
                    .getAppContext().getString(
                            R.string.saf_grant_needed));
        }else return openDocumentFile(path);
    }

    /**
     * Returns null when SAF is not used. A path outside every scope fails: empty gives
     * invalidPath, "/" gives notAllowed, anything else gives accessDenied.
     */
    public DocumentFile resolveFromPath(String path)throws SFMException {
        if(!PlatformChecks.isDocumentFallbackEnabled())
            return null;
        String root= getStorageRoot(path);
        if(TextUtils.isEmpty(root)){
            if(TextUtils.isEmpty(path)) {
                throw SFMException.invalidPath("");
            }else if(TextUtils.equals(path,"/")){
                throw SFMException.notAllowed();
            }else throw SFMException.accessDenied(path);
        }
        // Throws for a volume root without a usable grant, as getDocumentFileForPath does.
        DocumentFile documentFile= getDocumentFileForPath(root);

        if(documentFile!=null){
            // A path equal to its root gets the root's tree handle itself.
            if(!path.equals(root)) {
                try {
                    // Example: root "/storage/X" and path "/storage/X/a/b" append
                    // Uri.encode("a/b"), i.e. "a%2Fb", to the string of documentFile.getUri(). If that
                    // throws, resolveChild walks the path instead.
                    documentFile = resolveDocumentFile(Uri.parse(documentFile.getUri().toString()
                            + Uri.encode(path.substring(root.length() + 1))));
                } catch (Exception ex) {
                    documentFile = resolveChild(documentFile, path, root);
                }
            }
        }
        return documentFile;
    }

    /**
     * Does the same reflective construction as newDocumentFile, but from an already parsed Uri;
     * resolveFromPath uses it for direct child URIs.
     */
    public static DocumentFile resolveDocumentFile(Uri uri)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        Class documentFileClazz = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
        Constructor constructor = documentFileClazz.getDeclaredConstructor(
                DocumentFile.class, Context.class, Uri.class);
        constructor.setAccessible(true);
        return (DocumentFile) constructor.newInstance(null,
                SFMApp.getAppContext(), uri);
    }
        /**
         * Non-document URIs use DocumentFile.fromTreeUri. If that throws, a reflective handle is returned
         * only when it exists; otherwise the original exception is rethrown. Document URIs always use
         * the reflective constructor.
         */
        @TargetApi(19)
        public DocumentFile openDocumentFile(String path)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
    {
        if (!DocumentsContract.isDocumentUri(SFMApp.getAppContext(), Uri.parse(path)))
        {
            try
            {
                return DocumentFile.fromTreeUri(SFMApp.getAppContext(), Uri.parse(path));
            }
            catch (Exception e)
            {
                DocumentFile documentFile = newDocumentFile(path);
                if ((documentFile != null) && (documentFile.exists())) {
                    return documentFile;
                }
                // If newDocumentFile itself throws in this catch, that exception is thrown instead
                // of e.
                throw e;
            }
        }
        return newDocumentFile(path);
    }
    /**
     * Tries the cache for the path, then its parent. Otherwise walks each segment below rootPath
     * and returns null at the first missing one. Only directories are cached.
     * updateFileInfo uses the same test to mark directories. Example: "a/b/f" caches rootPath+"/a"
     * and rootPath+"/a/b".
     */
    DocumentFile resolveChild(DocumentFile root, String path, String rootPath){
        DocumentFile cachedRoot= documentFileCache.get(path);
        if(cachedRoot!=null)
            return cachedRoot;
        cachedRoot=documentFileCache.get(FileManagerUtils.getParentPath(path));
        if(cachedRoot!=null)
            return cachedRoot.findFile(FileManagerUtils.getFileName(path));
        // Drops rootPath and the slash after it before splitting; for example, root "/storage/X"
        // and path "/storage/X/a/b" give the parts "a" and "b".
        String[] parts= path.substring(rootPath.length()+1).split("/");
        StringBuilder key= new StringBuilder(rootPath);
        for (String part : parts) {
            root = root.findFile(part);
            if (root != null) {
                // key grows in step with root, so each cached entry is stored under its full
                // absolute path.
                key.append("/");
                key.append(part);
                if (root.isDirectory()) {
                    documentFileCache.put(key.toString(),root);
                }
            } else return null;
        }
        return root;
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Uri matchPermission(UriPermission permission,
                                String path) {
        // Grants that are read-only are skipped.
        if (permission.isWritePermission()) {
            return checkUriName(permission.getUri(), path);
        }
        return null;
    }
    /**
     * Compares only the last name of the path with the tree's name. When grants end in the same name, the
     * first one iterated wins.
     */
    private Uri checkUriName(Uri uri, String path) {
        // A grant whose tree cannot be opened does not match.
        DocumentFile tree = DocumentFile.fromTreeUri(SFMApp.getAppContext(), uri);
        if (tree == null) {
            return null;
        }
        File file = new File(path);
        if (file.getName().equals(tree.getName())) {
            return uri;
        }
        return null;
    }

    /**
     * Identical to resolveDocumentFile: both build the tree handle reflectively from a Uri.
     */
    public static DocumentFile loadDocumentFile(Uri uri) throws ClassNotFoundException
            , IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        Class documentFileClazz = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
        Constructor constructor = documentFileClazz.getDeclaredConstructor(
                DocumentFile.class, Context.class, Uri.class);
        constructor.setAccessible(true);
        return (DocumentFile) constructor.newInstance(null,
                SFMApp.getAppContext(), uri);
    }
}
