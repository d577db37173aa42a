package com.cv.filemanager.operation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.cv.filemanager.adapter.FolderScope;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.smb.StorageScopes;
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
    private static DocumentFileManager instance;
    /**
     * Keys are absolute paths. Entries are added for storage roots and for directories met in
     * resolveChild, and removed after a successful SAF move or delete.
     */
    private HashMap<String, b.c.a.a_2> documentFileCache = new HashMap();

    private DocumentFileManager() {}

    public static DocumentFileManager getInstance() {
        if(instance==null)
            instance= new DocumentFileManager();
        return instance;
    }

    /**
     * Returns the first persisted write grant whose tree matches the path's last name segment.
     * Read-only grants are ignored.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Uri findPersistedUri(String paramString) {
        Iterator localIterator = SFMApp.getContext().getContentResolver()
                .getPersistedUriPermissions().iterator();
        while (localIterator.hasNext()) {
            Uri localUri = matchPermission((UriPermission) localIterator.next(), paramString);
            if (localUri != null) {
                return localUri;
            }
        }
        return null;
    }

    /**
     * Reflective construction through the declared constructor of "b.c.a.c" with a null first
     * argument. resolveDocumentFile and loadDocumentFile do the same. Reflection exceptions go to
     * the caller.
     */
    public static b.c.a.a_2 newDocumentFile(String from_) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class documentFileClazz = Class.forName("b.c.a.c");
        Constructor constructor = documentFileClazz.getDeclaredConstructor(b.c.a.a_2.class, Context.class, Uri.class);
        constructor.setAccessible(true);
        return (b.c.a.a_2) constructor.newInstance(null, SFMApp.getContext(), Uri.parse(from_));
    }

    /**
     * Moves a file
     */
    public  void moveFile(SFile from,SFile to)throws SFMException{
        // Without SAF, the shell moves full paths. With SAF, only the trimmed name of to is passed
        // to the handle of from.
        if(!PlatformChecks.usesSaf()){
            ShellFileUtils.moveFile(from.getPath(),to.getPath());
        }else {
            boolean result;
            result = getDocumentFile(from).c(FileManagerUtils.trimString(to.getName()));
            if (!result) {
                throw SFMException.renameFailed(to.getPath(),null);
            } else {
                // Evicted after success so a later lookup does not return the handle stored under
                // the old path.
                evictDocumentFile(from.getPath());
            }
        }
    }
    /**
     * Returns the new handle with SAF, otherwise null. Without SAF, the shell creates the
     * directory only when direct creation is not possible, and sfile is then refreshed from disk.
     */
    public b.c.a.a_2 createDirectory(SFile sfile)throws SFMException,IOException{
        if(PlatformChecks.usesSaf()) {
            String path = sfile.getParentPath();
            b.c.a.a_2 parent = resolveFromPath(path);
            b.c.a.a_2 dir = parent.a(FileManagerUtils.trimString(sfile.getName()));
            if(dir==null) {
                // A failed create with zero usable space on the parent is reported as no space.
                // Any other failure gets a diagnostic carrying the current stack.
                if(new File(sfile.getParentPath()).getUsableSpace()==0)
                    throw SFMException.noSpace();

                Exception ex= new Exception("Unknown reason, not able to create directory. SFile:"+sfile.getLogInfo());
                ex.setStackTrace(Thread.currentThread().getStackTrace());
                throw SFMException.forName(sfile.getName(), ex, true);
            }
            syncFile(sfile.getParentPath(), dir, sfile);
            return dir;
        }else {
            if(!FileProviderUtils.canCreateDirectly(SFMApp.getContext(),new File(sfile.getPath()))) {
                ShellFileUtils.createDirectory(sfile.getParentPath(), sfile.getName());
                LocalFileSystem.populateSFile(new File(sfile.getPath()), sfile.getLocationType(), sfile);
            }
        }
        return null;
    }
    /**
     * Returns the root of the first scope whose path is a string prefix of from, or null.
     */
    public String getStorageRoot(String from) {
        Iterator scopes = StorageScopes.listScopes(SFMApp.getContext()).iterator();
        FolderScope scope = null;
        while(scopes.hasNext()){
            scope= (FolderScope)scopes.next();
            if(from.startsWith(scope.getRootPath())){
                return scope.getRootPath();
            }
        }
        return null;
    }
    public void evictDocumentFile(String path){
        documentFileCache.remove(path);
    }

    public boolean isStorageRoot(String from_){
        StorageScopes.ensureLoaded();
        Iterator scopes = StorageScopes.listScopes(SFMApp.getContext()).iterator();
        while(scopes.hasNext()){
            FolderScope scope= (FolderScope)scopes.next();
            if(scope.getRootPath().equals(from_)){
                return true;
            }
        }
        return false;
    }
    public static SFile syncFile(String parentPath, b.c.a.a_2 parent, SFile sfile){
        File dir = new File(FileManagerUtils.joinPaths(parentPath, parent.d()));
        LocalFileSystem.populateSFile(dir, sfile.getLocationType(), sfile);
        updateFileInfo(parent,sfile);
        return sfile;
    }
    public b.c.a.a_2 getDocumentFile(SFile file)throws SFMException{
        b.c.a.a_2 documentFile= null;
        if(file.getDocumentFile()!=null)
            documentFile=file.getDocumentFile();
        else documentFile=resolveFromPath(file.getPath());
        if(documentFile==null)
            throw SFMException.fromPath(file.getPath(),null);
        return documentFile;
    }
    public static void updateFileInfo(b.c.a.a_2 d,SFile f){
        f.setDocumentFile(d);
        if (d.h()) {
            f.setType(SFile.Type.DIRECTORY);
        } else {
            f.setSize(d.j()).setType(SFile.Type.FILE);
        }
        f.setLastModified(d.i());
    }
    /**
     * The cache is consulted first. With no matching persisted grant, a path that is not a storage
     * root fails with accessDenied. A storage root gets an IndexedPath event and a
     * SAFPermissionException. A found handle is cached under this path.
     */
    public b.c.a.a_2 getDocumentFileForPath(String paramString)
            throws SFMException {
        if (this.documentFileCache.containsKey(paramString)) {
            return (b.c.a.a_2) this.documentFileCache
                    .get(paramString);
        }
        b.c.a.a_2 documentFile = null;

        Uri persistedUri = findPersistedUri(paramString);
        if (persistedUri != null) {
            documentFile = cacheDocumentFile(persistedUri,
                    paramString);
        }
        if (documentFile == null && !isStorageRoot(paramString)) {
            throw SFMException.accessDenied(paramString);
        }
        if (documentFile == null) {
            EventBus.getDefault().post(
                    new FileBrowserFragment.IndexedPath(42,
                            paramString));
            throw new SAFPermissionException(SFMApp
                    .getContext().getString(
                            2131820876));
        }
        return documentFile;
    }
    /**
     * Follows the same pattern as createDirectory. An empty parent path falls back to
     * File.getParent. With autoSync false the SFile is not refreshed.
     */
    public b.c.a.a_2 createFile(SFile file,boolean autoSync)throws SFMException{
        if(PlatformChecks.usesSaf()){
            String parentPath= file.getParentPath();
            if(TextUtils.isEmpty(parentPath))
                parentPath=new File(file.getPath()).getParent();
            b.c.a.a_2 parent= resolveFromPath(parentPath);
            b.c.a.a_2 newfile= parent.a(FileTypeResolver.getInstance().resolveType(file),FileManagerUtils.trimString(file.getName()));
            if(newfile==null){
                if(new File(parentPath).getUsableSpace()==0)
                    throw SFMException.noSpace();
                Exception e = new Exception("Unknown error, unable to create file.|type:"+FileTypeResolver.getInstance().resolveType(file)+"|SFile:"+file.getLogInfo());
                e.setStackTrace(Thread.currentThread().getStackTrace());
                throw SFMException.forPath(file.getPath(),e ,true);
            }
            if(autoSync)
                syncFile(parentPath,newfile,file);
            return newfile;
        }else {
            if(!FileProviderUtils.canCreateFileDirectly(SFMApp.getContext(),new File(file.getPath()))) {
                ShellFileUtils.createFile(file.getPath());
                LocalFileSystem.populateSFile(new File(file.getPath()), file.getLocationType(), file);
            }
        }
        return null;
    }
    /**
     * Without SAF, the shell deletes only when direct deletion is not possible. A failed SAF
     * delete throws; on success the cached handle is evicted.
     */
    public void deleteFile(SFile file)throws SFMException{
        if(!PlatformChecks.usesSaf()){
            if(!FileProviderUtils.canDeleteDirectly(SFMApp.getContext(),new File(file.getPath())))
                ShellFileUtils.deleteFile(file.getPath());
        }else {
            b.c.a.a_2 df= getDocumentFile(file);
            boolean deleted = df.b();
            if (!deleted)
                throw SFMException.fromPath(file.getPath(), null);
            else {
                evictDocumentFile(file.getPath());
            }
        }
    }
    public void copyFile(SFile f1,SFile f2)throws RootNotPermittedException{
        ShellFileUtils.copyFile(f1.getPath(),f2.getPath());
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    b.c.a.a_2 cacheDocumentFile(Uri paramUri, String path) {
        b.c.a.a_2 documentFile = b.c.a.a_2.a(SFMApp.getContext(),paramUri);
        this.documentFileCache.put(path, documentFile);
        return documentFile;
    }
    /**
     * For the device path itself, the stored tree URI for the device's unique id is used. Without
     * one, the id goes to SFMApp.pendingUniqueId, the thread sleeps one second, an IndexedPath
     * event is posted and SAFPermissionException is thrown. Other paths go to openDocumentFile.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public b.c.a.a_2 resolveDevicePath(UniqueStorageDevice device, String from_) throws SAFPermissionException,ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
        String devicePath = device.getPath();
        if (from_.equals(devicePath)){
            String uriText;
            if ((uriText = FileManagerUtils.getTreeUri(device.getUniqueID())) != null) {
                return b.c.a.a_2.a(SFMApp.getContext(), Uri.parse(uriText));
            }
            SFMApp.pendingUniqueId = device.getUniqueID();
            Thread.sleep(1000L);

            EventBus.getDefault().post(new FileBrowserFragment.IndexedPath(421, devicePath));

            throw new SAFPermissionException(SFMApp
                    .getContext().getString(
                            2131820876));
        }else return openDocumentFile(from_);
    }

    /**
     * Returns null when SAF is not used. A path outside every scope fails: empty gives
     * invalidPath, "/" gives fromRoot, anything else gives accessDenied.
     */
    public b.c.a.a_2 resolveFromPath(String path)throws SFMException {
        if(!PlatformChecks.usesSaf())
            return null;
        String root= getStorageRoot(path);
        if(TextUtils.isEmpty(root)){
            if(TextUtils.isEmpty(path)) {
                throw SFMException.invalidPath("");
            }else if(TextUtils.equals(path,"/")){
                throw SFMException.fromRoot(null,"/",false);
            }else throw SFMException.accessDenied(path);
        }
        b.c.a.a_2 documentFile= getDocumentFileForPath(root);

        if(documentFile!=null){
            if(!path.equals(root)) {
                try {
                    // Example: root "/storage/X" and path "/storage/X/a/b" append
                    // Uri.encode("a/b"), i.e. "a%2Fb", to the string of documentFile.g(). If that
                    // throws, resolveChild walks the path instead.
                    documentFile = resolveDocumentFile(Uri.parse(documentFile.g().toString()
                            + Uri.encode(path.substring(root.length() + 1))));
                } catch (Exception ex) {
                    documentFile = resolveChild(documentFile, path, root);
                }
            }
        }
        return documentFile;
    }

    public static b.c.a.a_2 resolveDocumentFile(Uri paramUri)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        Class documentFileClazz = Class.forName("b.c.a.c");
        Constructor constructor = documentFileClazz.getDeclaredConstructor(
                b.c.a.a_2.class, Context.class, Uri.class);
        constructor.setAccessible(true);
        return (b.c.a.a_2) constructor.newInstance(null,
                SFMApp.getContext(), paramUri);
    }
        /**
         * Non-document URIs use a_2.a. If that throws, a reflective handle is returned only when
         * its c() is true; otherwise the original exception is rethrown. Document URIs always use
         * the reflective constructor.
         */
        @TargetApi(19)
        public b.c.a.a_2 openDocumentFile(String path)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
    {
        if (!DocumentsContract.isDocumentUri(SFMApp.getContext(), Uri.parse(path)))
        {
            try
            {
                return b.c.a.a_2.a(SFMApp.getContext(), Uri.parse(path));
            }
            catch (Exception e)
            {
                b.c.a.a_2 documentFile = newDocumentFile(path);
                if ((documentFile != null) && (documentFile.c())) {
                    return documentFile;
                }
                throw e;
            }
        }
        return newDocumentFile(path);
    }
    /**
     * Tries the cache for the path, then its parent. Otherwise walks each segment below rootPath
     * and returns null at the first missing one. Only entries whose h() is true are cached.
     * updateFileInfo uses the same test to mark directories. Example: "a/b/f" caches rootPath+"/a"
     * and rootPath+"/a/b".
     */
    b.c.a.a_2 resolveChild(b.c.a.a_2 root, String path, String rootPath){
        b.c.a.a_2 cachedRoot= documentFileCache.get(path);
        if(cachedRoot!=null)
            return cachedRoot;
        cachedRoot=documentFileCache.get(FileManagerUtils.getParentPath(path));
        if(cachedRoot!=null)
            return cachedRoot.b(FileManagerUtils.getFileName(path));
        String[] parts= path.substring(rootPath.length()+1).split("/");
        StringBuilder key= new StringBuilder(rootPath);
        for (String part : parts) {
            root = root.b(part);
            if (root != null) {
                key.append("/");
                key.append(part);
                if (root.h()) {
                    documentFileCache.put(key.toString(),root);
                }
            } else return null;
        }
        return root;
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Uri matchPermission(UriPermission paramUriPermission,
                                String paramString) {
        if (paramUriPermission.isWritePermission()) {
            return checkUriName(paramUriPermission.getUri(), paramString);
        }
        return null;
    }
    /**
     * Compares only the last name of the path with d(). When grants end in the same name, the
     * first one iterated wins.
     */
    private Uri checkUriName(Uri paramUri, String paramString) {
        b.c.a.a_2 documentFile2 = b.c.a.a_2.a(SFMApp.getContext(), paramUri);
        if (documentFile2 == null) {
            return null;
        }
        File file = new File(paramString);
        if (file.getName().equals(documentFile2.d())) {
            return paramUri;
        }
        return null;
    }

    public static b.c.a.a_2 loadDocumentFile(Uri uri) throws ClassNotFoundException
            , IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        Class documentFileClazz = Class.forName("b.c.a.c");
        Constructor constructor = documentFileClazz.getDeclaredConstructor(
                b.c.a.a_2.class, Context.class, Uri.class);
        constructor.setAccessible(true);
        return (b.c.a.a_2) constructor.newInstance(null,
                SFMApp.getContext(), uri);
    }
}
