/*
 * Backs up and restores the app's private data folder as a zip archive, and can seed that folder
 * from a bundled asset archive. On the first call, the asset archive is unpacked if it exists; if
 * it doesn't, a dialog offers archiving to or restoring from a single zip in the app's external
 * files folder. The heavy work runs on new threads. Results are reported by toasts posted through
 * a shared handler. The handler and the package name are static state, so `dialog` must run before
 * any task or listener that reads them.
 */
package com.norteno;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupRestoreData {
    /**
     * Created in `dialog` on the calling thread, so toasts posted from the worker threads run on
     * that thread's looper.
     */
    private static Handler handler;
    /**
     * Set in `dialog` and read by the path builders and by the entry-name rewriting in
     * `addFileToZip`.
     */
    private static String packageName;

    /**
     * Returns at once while the marker file exists, so neither extraction nor the dialog repeats
     * once the marker is written.
     */
    public static void dialog(Context context) {
        // The marker's presence is the only state that decides whether this method does anything
        // on later launches.
        File hide = new File(context.getExternalFilesDir(null), "hide_dialog");
        if (!hide.exists()) {
            // `new Handler()` binds to the current thread's Looper, so this must be called from a
            // thread that has one, normally the main thread.
            handler=new Handler();
            boolean hasAssetsArchive = false;
            try {
                // Any failure while listing the assets is swallowed and treated as "no bundled
                // archive", so the dialog is shown instead.
                hasAssetsArchive = Arrays.asList(context.getResources().getAssets().list("")).contains("data.zip");
            } catch (Exception e) {
            }
            // Must be assigned before any task starts, because every task builds its target path
            // from it.
            packageName=context.getPackageName();
            if (hasAssetsArchive) {
                new Thread(new ExtractAssetsTask(hide,context)).start();
            } else {
                String[] items = {"Не показывать при запуске"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Средство для бэкапа и восстановки данных...");
                builder.setMultiChoiceItems(items, null, new HideCheckListener(hide));
                builder.setPositiveButton("Архивировать", new ArchiveClickListener(context));
                builder.setNegativeButton("Восстановить", new RestoreClickListener(context));
                builder.setCancelable(true);
                builder.show();
            }
        }
    }
    /**
     * Writes every file under `sourceFolderPath` into `destZipFile`, replacing an existing
     * archive. Failures are rethrown so the calling task can show an error toast.
     */
    private static void zipFolder(Context context, String sourceFolderPath, String destZipFile) throws Exception {
        FileOutputStream fileOutputStream = new FileOutputStream(destZipFile);
        ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
        try {
            // The empty prefix marks the root call, so the root folder's own name becomes the
            // first path segment; `addFileToZip` later strips it.
            addFolderToZip("", sourceFolderPath, zipOutputStream);
            zipOutputStream.flush();
            zipOutputStream.close();
        } catch (Exception e) {
            // A failed archive is closed and not left behind as a backup.
            fileOutputStream.close();
            new File(destZipFile).delete();
            throw e;
        }
        // Posted only after a successful close, because the catch block rethrows.
        handler.post(new ZipDoneToast(context,destZipFile));
    }

    /**
     * Stores a file under its path relative to the data folder. For package `com.x`, the file
     * `/data/data/com.x/files/a.txt` arrives with parent `com.x/files`. `"com.x/files/"` minus
     * `"com.x/"` gives the entry `files/a.txt`, and a top-level file gets no folder prefix.
     * Directories recurse instead, so empty directories produce no entries.
     */
    private static void addFileToZip(String parentPathInZip, String filePath, ZipOutputStream zipOutputStream) throws Exception {
        File file = new File(filePath);
        if (!file.isDirectory()) {
            byte[] buffer = new byte[1024];
            FileInputStream fileInputStream = new FileInputStream(filePath);
            try {
                zipOutputStream.putNextEntry(new ZipEntry((parentPathInZip + "/").replace(packageName + "/", "") + file.getName()));
                while (true) {
                    int read = fileInputStream.read(buffer);
                    // The `return` leaves the method after the `finally` closes the input. The
                    // entry is left open, and the next `putNextEntry` or `close` finishes it.
                    if (read <= 0) {
                        return;
                    }
                    zipOutputStream.write(buffer, 0, read);
                }
            } finally {
                fileInputStream.close();
            }
        } else {
            addFolderToZip(parentPathInZip, filePath, zipOutputStream);
        }
    }

    /**
     * Extends the in-zip prefix with this folder's name for each child, so nesting in the archive
     * mirrors nesting on disk.
     */
    private static void addFolderToZip(String parentPathInZip, String folderPath, ZipOutputStream zipOutputStream) throws Exception {
        File folder = new File(folderPath);
        String[] fileNames = folder.list();
        for (int i = 0; i < fileNames.length; i++) {
            String fileName = fileNames[i];
            if (parentPathInZip.equals("")) {
                addFileToZip(folder.getName(), folderPath + "/" + fileName, zipOutputStream);
            } else {
                addFileToZip(parentPathInZip + "/" + folder.getName(), folderPath + "/" + fileName, zipOutputStream);
            }
        }
    }

    /**
     * Writes each entry under `targetFolderPath`, overwriting existing files. It posts the done
     * toast only after the last entry, and the `finally` closes the stream whether it succeeds or
     * throws.
     */
    private static void unZip(Context context, ZipInputStream zipInputStream, String targetFolderPath) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            while (true) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry == null) {
                    handler.post(new UnzipDoneToast(context));
                    return;
                }
                File file = new File(targetFolderPath, zipEntry.getName());
                // Reject entries that would be written outside the target folder
                if (!file.getCanonicalPath().startsWith(new File(targetFolderPath).getCanonicalPath() + File.separator)) {
                    // For target `/data/data/com.x`, an entry `../y` resolves to `/data/data/y`
                    // and fails the prefix test. The appended separator also rejects an entry that
                    // resolves to the target folder itself.
                    throw new Exception("Entry is outside of the target dir: " + zipEntry.getName());
                }
                // Directory entries create the folder they name, while file entries only need
                // their parent folder to exist.
                File directory = file;
                if (!zipEntry.isDirectory()) {
                    directory = file.getParentFile();
                }
                // `mkdirs` returns false when the folder already exists, so the `isDirectory`
                // check comes first to avoid a false failure.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new Exception("Failed to ensure directory: " + directory.getAbsolutePath());
                }
                if (!zipEntry.isDirectory()) {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        while (true) {
                            int read = zipInputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                }
            }
        } finally {
            zipInputStream.close();
        }
    }

    static class ExtractAssetsTask implements Runnable {
        private final File hide;
        private final Context context;

        @Override
        public void run() {
            try {
                // The marker is created before unpacking, so a failed extraction is reported once
                // and not retried on the next launch.
                this.hide.createNewFile();
                // Entry names are relative, so they land directly inside the package's data
                // folder.
                unZip(this.context,new ZipInputStream(this.context.getAssets().open("data.zip")), "/data/data/" + packageName);
            } catch (Exception e) {
                handler.post(new ExtractErrorToast(this.context,e));
            }
        }

        ExtractAssetsTask(File hide,Context context) {
            this.hide = hide;
            this.context=context;
        }

        static class ExtractErrorToast implements Runnable {
            private final Context context;
            private final Exception error;

            @Override
            public void run() {
                Toast.makeText(this.context,"Ошибка: " + this.error.toString(), Toast.LENGTH_LONG).show();
            }

            ExtractErrorToast(Context context,Exception error) {
                this.context=context;
                this.error=error;
            }
        }
    }

    static class HideCheckListener implements DialogInterface.OnMultiChoiceClickListener {
        private final File hide;

        @Override
        public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
            // Checking the box writes the marker and unchecking removes it. Both take effect
            // immediately, before the dialog closes, and errors are ignored.
            if (isChecked) {
                try {
                    this.hide.createNewFile();
                } catch (Exception e) {
                }
            } else {
                try {
                    this.hide.delete();
                } catch (Exception e) {
                }
            }
        }
        HideCheckListener(File hide) {
            this.hide=hide;
        }
    }

    static class ArchiveClickListener implements DialogInterface.OnClickListener {
        private final Context context;

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Archiving runs off the calling thread, and its result comes back through the shared
            // handler.
            new Thread(new ArchiveTask(this.context)).start();
        }

        ArchiveClickListener(Context context) {
            this.context=context;
        }

        static class ArchiveTask implements Runnable {
            private final Context context;

            @Override
            public void run() {
                try {
                    // The destination matches the path `RestoreTask` reads, so a restore always
                    // uses the most recent archive.
                    zipFolder(this.context,"/data/data/" + packageName, this.context.getExternalFilesDir(null).getAbsolutePath() + "/data.zip");
                } catch (Exception e) {
                    handler.post(new ArchiveErrorToast(this.context,e));
                }
            }

            ArchiveTask(Context context) {
                this.context=context;
            }

            static class ArchiveErrorToast implements Runnable {
                private final Context context;
                private final Exception error;

                @Override
                public void run() {
                    Toast.makeText(this.context,"Ошибка: " + this.error.toString(), Toast.LENGTH_LONG).show();
                }

                ArchiveErrorToast(Context context,Exception error) {
                    this.context=context;
                    this.error=error;
                }
            }
        }
    }

    static class RestoreClickListener implements DialogInterface.OnClickListener {
        private final Context context;
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            new Thread(new RestoreTask(this.context)).start();
        }
        RestoreClickListener(Context context) {
            this.context=context;
        }
        static class RestoreTask implements Runnable {
            private final Context context;

            @Override
            public void run() {
                try {
                    // A missing archive makes `FileInputStream` throw, which ends in the error
                    // toast below.
                    unZip(this.context,new ZipInputStream(new BufferedInputStream(new FileInputStream(this.context.getExternalFilesDir(null).getAbsolutePath() + "/data.zip"))), "/data/data/" + packageName);
                } catch (Exception e) {
                    handler.post(new RestoreErrorToast(this.context,e));
                }
            }
            RestoreTask(Context context) {
                this.context=context;
            }
            static class RestoreErrorToast implements Runnable {
                private final Context context;
                private final Exception error;
                @Override
                public void run() {
                    Toast.makeText(this.context,"Ошибка: " + this.error.toString(), Toast.LENGTH_LONG).show();
                }
                RestoreErrorToast(Context context,Exception error) {
                    this.context=context;
                    this.error=error;
                }
            }
        }
    }
    /**
     * Run on the handler's thread, because toasts need a looper.
     */
    static class ZipDoneToast implements Runnable {
        private final Context context;
        private final String destZipFile;
        @Override
        public void run() {
            // Shows the full archive path, so the user can find the file on external storage.
            Toast.makeText(this.context,"Готово. Архив: " + this.destZipFile, Toast.LENGTH_LONG).show();
        }
        ZipDoneToast(Context context,String destZipFile) {
            this.context=context;
            this.destZipFile=destZipFile;
        }
    }
    /**
     * Posted by `unZip` after it reaches the end of the archive, for both asset extraction and
     * restore.
     */
    static class UnzipDoneToast implements Runnable {
        private final Context context;

        @Override
        public void run() {
            Toast.makeText(this.context,"🕸DataKeeper77🕸", Toast.LENGTH_LONG).show();
        }

        UnzipDoneToast(Context context) {
            this.context=context;
        }
    }
}
