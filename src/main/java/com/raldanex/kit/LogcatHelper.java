/*
 * Copies this process's logcat lines into rotating files under the app files directory, writes
 * crash reports as JSON files beside them, and zips the log folder for a JavaScript callback. A
 * single instance from getInstance runs init to create the log and crash folders and records the
 * process id. start launches one LogDumper thread that writes lines containing that id into files
 * of roughly 100 KB each, and stop asks it to end. getLogZipFile prunes old files before zipping,
 * and initUserInfo supplies the uid stamped into each crash report.
 */
package com.raldanex.kit;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.raldanex.sdk.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class LogcatHelper {
    private static String TAG = "LogcatHelper";
    private static LogcatHelper INSTANCE = null;
    private static String PATH_LOGCAT;
    private static String PATH_CRASH;
    private Context mContext = null;
    private LogDumper mLogDumper = null;
    private int mPId;
    private static String CALLBACK;
    private static String CALLBACK_KEY;
    /**
     * Empty until initUserInfo succeeds; saveCrashLog writes whatever value is current at the time
     * of the crash.
     */
    private static String UID = "";

    /**
     * The process id is read once; LogDumper later filters logcat lines by its text.
     */
    private LogcatHelper(Context context) {
        init(context);
        mPId = android.os.Process.myPid();
    }

    /**
     * Returns 3 for any status; the argument is never read.
     */
    public static int getStatusThree(String status) {
        return 3;
    }

    /**
     * Creates the instance on first use; the context given on that first call is kept, and
     * contexts passed later are not used.
     */
    public static LogcatHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LogcatHelper(context);
        }

        return INSTANCE;
    }

    /**
     * Returns the fixed value 795 and reads no state.
     */
    public static int getMagicNumber() {
        return 795;
    }

    /**
     * Computes n³ − k³ + 4nk in int arithmetic. Example: n=3, k=2 gives 27 − 8 + 24 = 43.
     */
    public static int cubicDifference(int n, int k) {
        return n * n * n - k * k * k + n * 4 * k;
    }

    /**
     * Returns 3 for any flag; the argument is never read.
     */
    public static int getFlagThree(String flag) {
        return 3;
    }

    public void getLogZipFile(String params) {
        // num defaults to 10, and the callback name and key are stored statically for the reply.
        // Malformed params end the call with no reply at all.
        int maxNum = 10;
        try {
            JSONObject jsonObject = new JSONObject(params);
            CALLBACK = jsonObject.optString("callback", null);
            CALLBACK_KEY = jsonObject.optString("cbkey", null);
            maxNum = jsonObject.optInt("num", 10);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // 按文件从新到旧排序
        File logDir = new File(PATH_LOGCAT);
        File[] files = logDir.listFiles();
        // Pruning happens only when the folder has more entries than maxNum.
        if (files.length > maxNum) {
            // Orders entries by lastModified descending, newest first, so the tail of the array
            // holds the oldest.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    if (file1.lastModified() < file2.lastModified()) {
                        return 1;
                    } else if (file1.lastModified() == file2.lastModified()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });

            // 删除超出指定数量的文件
            for (int i = Math.max(maxNum, 0); i < files.length; i++) {
                // Entries from index maxNum onward are removed. With 12 files and num 10, indices
                // 10 and 11, the two oldest, are deleted. A negative num is clamped to 0, which
                // removes every entry.
                if (files[i].isFile()) {
                    Utils.deleteFile(files[i].getAbsolutePath());
                } else {
                    Utils.deleteDirectory(files[i].getAbsolutePath());
                }
            }
        }

        // The zip goes in the log folder's parent, the app files directory, so it lies outside the
        // folder being zipped and pruned.
        File zipFile = new File(logDir.getParent(), "log.zip");

        ZipHelper.ZipFolder(logDir, zipFile);
        JSONObject jsonResult = new JSONObject();
        Log.d(TAG, "getLogZipFile: size=" + zipFile.length());
        try {
            jsonResult.put("filepath", zipFile.getAbsolutePath());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply carries only the zip path and goes to the callback and key parsed above.
        Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY, jsonResult.toString());
    }

    /**
     * Builds both folder paths from the context's files directory and creates any folder that is
     * missing. The paths are static, so all code in this class shares them.
     */
    public void init(Context context) {
        mContext = context;
        PATH_LOGCAT = mContext.getFilesDir().getAbsolutePath() + File.separator + "log";
        Log.d(TAG, "init: path=" + PATH_LOGCAT);
        File file = new File(PATH_LOGCAT);
        if (!file.exists()) {
            file.mkdirs();
        }
        PATH_CRASH = mContext.getFilesDir().getAbsolutePath() + File.separator + "crash";
        Log.d(TAG, "init: path=" + PATH_CRASH);
        file = new File(PATH_CRASH);
        if (!file.exists()) {
            file.mkdirs();
        }

    }

    public void initUserInfo(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            // A missing uid yields the empty string, while unparseable params leave the previous
            // UID unchanged.
            UID = jsonObject.optString("uid", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a JSON record of the uid, the time in ms as a string, and the full stack trace. It
     * then writes the record to a new file in the crash folder, named by a second millisecond
     * timestamp.
     */
    public void saveCrashLog(Throwable throwable) {

        long curTime = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", UID);
            jsonObject.put("time", String.valueOf(curTime));
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            jsonObject.put("stack", writer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String crash = jsonObject.toString();
        Log.d(TAG, "log crash: " + crash);

        FileOutputStream fos = null;
        ByteArrayInputStream bis = null;
        File crashFile = null;
        try {
            // The text is encoded with the platform default charset and copied through a 1024-byte
            // buffer.
            bis = new ByteArrayInputStream(crash.getBytes());
            crashFile =
                    new File(PATH_CRASH, System.currentTimeMillis() + ".log");
            fos = new FileOutputStream(crashFile);
            byte[] buf = new byte[1024];
            int readLen = 0;
            while ((readLen = bis.read(buf)) != -1) {
                fos.write(buf, 0, readLen);
            }

            fos.flush();
            Log.w(TAG, "crash file：" + crashFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only the file stream is closed here; closing a ByteArrayInputStream has no effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void start() {
        // Only one dumper thread runs at a time; a second start is ignored until stop clears the
        // field.
        if (mLogDumper == null) {
            mLogDumper = new LogDumper(mContext, String.valueOf(mPId), PATH_LOGCAT);
            mLogDumper.start();
        }
    }

    public void stop() {
        if (mLogDumper != null) {
            // stopLogs only sets a flag, so the thread ends after its next read returns. The field
            // is cleared at once, which lets start launch a new thread before the old one has
            // finished.
            mLogDumper.stopLogs();
            mLogDumper = null;
        }
    }

    private class LogDumper extends Thread {

        private Process logcatProc;
        private BufferedReader mReader = null;
        /**
         * Volatile, so the reading loop sees the flag that stopLogs sets from another thread.
         */
        private volatile boolean mRunning = true;
        String cmds = null;
        private String mPID;
        private Context mContext;
        private String mDir;

        public LogDumper(Context context, String pid, String dir) {
            mContext = context;
            mPID = pid;
            mDir = dir;
            cmds = "logcat  | grep \"(" + mPID + ")\"";
        }

        @Override
        public void run() {
            FileOutputStream out = null;
            try {
                logcatProc = Runtime.getRuntime().exec(cmds);
                mReader =
                        new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 1024 * 4);
                String line = null;
                String catchFile = null;
                long size = 0;
                // Each pass reads one line. The flag is checked again after the blocking read, so
                // a stop that arrives during the wait writes nothing further.
                while (mRunning && (line = mReader.readLine()) != null) {
                    if (!mRunning) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    // Lines without the pid text are skipped, which keeps only entries that
                    // mention this process.
                    if (line != null && !line.contains(mPID)) {
                        continue;
                    }

                    // 单个文件写满后换新文件
                    if (size >= 100 * 1024) {
                        // A file is rotated before the next write once it holds 100 * 1024 =
                        // 102,400 bytes, so a file can exceed that by up to one line. The
                        // following write then opens a new file named by the current time.
                        if (out != null) {
                            out.close();
                            out = null;
                        }
                        size = 0;
                        Log.d(TAG, "run: write finish " + catchFile);
                    }

                    if (out == null) {
                        try {
                            // If a file cannot be opened, the thread stops and shows the error as
                            // a toast on the UI thread; that step needs mContext to be an
                            // Activity.
                            File logFile =
                                    new File(mDir, System.currentTimeMillis() + ".log");
                            out = new FileOutputStream(logFile);
                            catchFile = logFile.getPath();
                            Log.d(TAG, "run: start to write " + catchFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                            mRunning = false;
                            break;
                        }
                    }

                    // Size counts encoded bytes rather than characters, so rotation follows the
                    // real file length.
                    byte[] data = (line + "\n").getBytes();
                    size += data.length;
                    out.write(data);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleanup runs on a normal stop and on IO errors alike: the logcat process is
                // destroyed, then the reader and the current file are closed.
                if (logcatProc != null) {
                    logcatProc.destroy();
                    logcatProc = null;
                }
                if (mReader != null) {
                    try {
                        mReader.close();
                        mReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                        out = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // After cleanup, the thread pauses 500 ms before it ends.
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets the flag only and does not interrupt a read that is already blocked.
         */
        public void stopLogs() {
            mRunning = false;
        }
    }
}
