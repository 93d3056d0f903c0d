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
    private static Handler handler;
    private static String packageName;

    public static void dialog(Context context) {
        File hide = new File(context.getExternalFilesDir(null), "hide_dialog");
        if (!hide.exists()) {
            handler=new Handler();
            boolean createAssetsArchive = false;
            try {
                createAssetsArchive = Arrays.asList(context.getResources().getAssets().list("")).contains("data.zip");
            } catch (Exception e) {
            }
            packageName=context.getPackageName();
            if (createAssetsArchive) {
                new Thread(new ExtractAssetsTask(hide,context)).start();
            } else {
                String[] items = {"Не показывать при запуске"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Средство для бэкапа и восстановки данных...");
                builder.setMultiChoiceItems(items, (boolean[]) null, new HideCheckListener(hide));
                builder.setPositiveButton("Архивировать", new ArchiveClickListener(context));
                builder.setNegativeButton("Восстановить", new RestoreClickListener(context));
                builder.setCancelable(true);
                builder.show();
            }
        }
    }
    private static void zipFolder(Context context, String str, String str2) throws Exception {
        FileOutputStream fileOutputStream = new FileOutputStream(str2);
        ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
        try {
            addFolderToZip("", str, zipOutputStream);
            zipOutputStream.flush();
            zipOutputStream.close();
        } catch (Exception e) {
            // A failed archive is closed and not left behind as a backup.
            fileOutputStream.close();
            new File(str2).delete();
            throw e;
        }
        handler.post(new ZipDoneToast(context,str2));
    }

    private static void addFileToZip(String str, String str2, ZipOutputStream zipOutputStream) throws Exception {
        File file = new File(str2);
        if (!file.isDirectory()) {
            byte[] bArr = new byte[1024];
            FileInputStream fileInputStream = new FileInputStream(str2);
            try {
                zipOutputStream.putNextEntry(new ZipEntry(new StringBuffer().append(new StringBuffer().append(str).append("/").toString().replace(new StringBuffer().append(packageName).append("/").toString(), "")).append(file.getName()).toString()));
                while (true) {
                    int read = fileInputStream.read(bArr);
                    if (read <= 0) {
                        return;
                    }
                    zipOutputStream.write(bArr, 0, read);
                }
            } finally {
                fileInputStream.close();
            }
        } else {
            addFolderToZip(str, str2, zipOutputStream);
        }
    }

    private static void addFolderToZip(String str, String str2, ZipOutputStream zipOutputStream) throws Exception {
        File file = new File(str2);
        String[] list = file.list();
        for (int i = 0; i < list.length; i++) {
            String str3 = list[i];
            if (str.equals("")) {
                addFileToZip(file.getName(), new StringBuffer().append(new StringBuffer().append(str2).append("/").toString()).append(str3).toString(), zipOutputStream);
            } else {
                addFileToZip(new StringBuffer().append(new StringBuffer().append(str).append("/").toString()).append(file.getName()).toString(), new StringBuffer().append(new StringBuffer().append(str2).append("/").toString()).append(str3).toString(), zipOutputStream);
            }
        }
    }

    private static void unZip(Context context, ZipInputStream zipInputStream, String str) throws Exception {
        try {
            byte[] bArr = new byte[8192];
            while (true) {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                ZipEntry zipEntry = nextEntry;
                if (nextEntry == null) {
                    handler.post(new UnzipDoneToast(context));
                    return;
                }
                File file = new File(str, zipEntry.getName());
                // Reject entries that would be written outside the target folder
                if (!file.getCanonicalPath().startsWith(new File(str).getCanonicalPath() + File.separator)) {
                    throw new Exception(new StringBuffer().append("Entry is outside of the target dir: ").append(zipEntry.getName()).toString());
                }
                File file2 = file;
                if (!zipEntry.isDirectory()) {
                    file2 = file.getParentFile();
                }
                if (!file2.isDirectory() && !file2.mkdirs()) {
                    throw new Exception(new StringBuffer().append("Failed to ensure directory: ").append(file2.getAbsolutePath()).toString());
                }
                if (!zipEntry.isDirectory()) {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        while (true) {
                            int read = zipInputStream.read(bArr);
                            int i = read;
                            if (read == -1) {
                                break;
                            }
                            fileOutputStream.write(bArr, 0, i);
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

        @Override // java.lang.Runnable
        public void run() {
            try {
                this.hide.createNewFile();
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

            @Override // java.lang.Runnable
            public void run() {
                Toast.makeText(this.context,new StringBuffer().append("Ошибка: ").append(this.error.toString()).toString(), 1).show();
            }

            ExtractErrorToast(Context context,Exception error) {
                this.context=context;
                this.error=error;
            }
        }
    }

    static class HideCheckListener implements DialogInterface.OnMultiChoiceClickListener {
        private final File hide;

        @Override // android.content.DialogInterface.OnMultiChoiceClickListener
        public void onClick(DialogInterface dialogInterface, int i, boolean z) {
            if (z) {
                try {
                    this.hide.createNewFile();
                } catch (Exception e) {
                }
            } else {
                try {
                    this.hide.delete();
                } catch (Exception e2) {
                }
            }
        }
        HideCheckListener(File hide) {
            this.hide=hide;
        }
    }

    static class ArchiveClickListener implements DialogInterface.OnClickListener {
        private final Context context;

        @Override // android.content.DialogInterface.OnClickListener
        public void onClick(DialogInterface dialogInterface, int i) {
            new Thread(new ArchiveTask(this.context)).start();
        }

        ArchiveClickListener(Context context) {
            this.context=context;
        }

        static class ArchiveTask implements Runnable {
            private final Context context;

            @Override // java.lang.Runnable
            public void run() {
                try {
                    zipFolder(this.context,"/data/data/" + packageName, new StringBuffer().append(this.context.getExternalFilesDir(null).getAbsolutePath()).append("/data.zip").toString());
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

                @Override // java.lang.Runnable
                public void run() {
                    Toast.makeText(this.context,new StringBuffer().append("Ошибка: ").append(this.error.toString()).toString(), 1).show();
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
        @Override // android.content.DialogInterface.OnClickListener
        public void onClick(DialogInterface dialogInterface, int i) {
            new Thread(new RestoreTask(this.context)).start();
        }
        RestoreClickListener(Context context) {
            this.context=context;
        }
        static class RestoreTask implements Runnable {
            private final Context context;

            @Override // java.lang.Runnable
            public void run() {
                try {
                    unZip(this.context,new ZipInputStream(new BufferedInputStream(new FileInputStream(new StringBuffer().append(this.context.getExternalFilesDir(null).getAbsolutePath()).append("/data.zip").toString()))), new StringBuffer().append("/data/data/").append(packageName).toString());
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
                @Override // java.lang.Runnable
                public void run() {
                    Toast.makeText(this.context,new StringBuffer().append("Ошибка: ").append(this.error.toString()).toString(), 1).show();
                }
                RestoreErrorToast(Context context,Exception error) {
                    this.context=context;
                    this.error=error;
                }
            }
        }
    }
    static class ZipDoneToast implements Runnable {
        private final Context context;
        private final String destZipFile;
        @Override // java.lang.Runnable
        public void run() {
            Toast.makeText(this.context,new StringBuffer().append("Готово. Архив: ").append(this.destZipFile).toString(), 1).show();
        }
        ZipDoneToast(Context context,String destZipFile) {
            this.context=context;
            this.destZipFile=destZipFile;
        }
    }
    static class UnzipDoneToast implements Runnable {
        private final Context context;

        @Override // java.lang.Runnable
        public void run() {
            Toast.makeText(this.context,"🕸DataKeeper77🕸", 1).show();
        }

        UnzipDoneToast(Context context) {
            this.context=context;
        }
    }
}
