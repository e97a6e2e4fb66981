/*
 * Shared helpers for the app's screens: an input filter, number and date formatting, an external
 * storage folder with its permission request, a counter kept in the SQLite serials table, device
 * and install identifiers, password hashing, zipping, PDF share and view intents, and a
 * form-encoded HTTP POST. Most methods stand alone and take a Context or DBHelper from the caller
 * instead of keeping state. encrypt and decrypt are shared by the install-ID file that
 * Installation keeps and by the login file that GetLoginInfo reads. getPostDataString builds the
 * body that PostToWeb sends, and getAppDir calls requestPermission when storage access is not yet
 * granted.
 */
package com.tornera.familytree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

public class Functions {

    /**
     * Filter for EditText fields. The text returned here replaces the incoming chunk, so returning
     * "" rejects the typed or pasted text outright.
     */
    public InputFilter filter = new InputFilter() {
        // It works on the whole source text and ignores start and end, so what is returned is the
        // cleaned full chunk.
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // '&' becomes ',', '%' and '?' are dropped, and every bracket character (round,
            // square, angle, curly) becomes '-', each replaced throughout the chunk.
            String SpecialCharacters = source.toString();

            if (SpecialCharacters.contains("&"))
                SpecialCharacters = SpecialCharacters.replace("&", ",");
            if (SpecialCharacters.contains("%"))
                SpecialCharacters = SpecialCharacters.replace("%", "");
            if (SpecialCharacters.contains("("))
                SpecialCharacters = SpecialCharacters.replace("(", "-");
            if (SpecialCharacters.contains(")"))
                SpecialCharacters = SpecialCharacters.replace(")", "-");
            if (SpecialCharacters.contains("["))
                SpecialCharacters = SpecialCharacters.replace("[", "-");
            if (SpecialCharacters.contains("]"))
                SpecialCharacters = SpecialCharacters.replace("]", "-");
            if (SpecialCharacters.contains("<"))
                SpecialCharacters = SpecialCharacters.replace("<", "-");
            if (SpecialCharacters.contains(">"))
                SpecialCharacters = SpecialCharacters.replace(">", "-");
            if (SpecialCharacters.contains("{"))
                SpecialCharacters = SpecialCharacters.replace("{", "-");
            if (SpecialCharacters.contains("}"))
                SpecialCharacters = SpecialCharacters.replace("}", "-");
            if (SpecialCharacters.contains("?"))
                SpecialCharacters = SpecialCharacters.replace("?", "");

            // The limit applies to each incoming chunk, not to the field's total length. A single
            // typed character always passes, but a 21-character paste is dropped completely.
            if (SpecialCharacters.length() > 20)
                SpecialCharacters = "";
            return SpecialCharacters;
        }
    };


    /**
     * Gives exactly two decimals with no grouping separator, then left-pads to at least 7
     * characters so amounts line up in fixed-width output.
     */
    public String FormatDecimal(BigDecimal val) {
        String valStr = "";

        DecimalFormat dformt = new DecimalFormat();
        dformt.setMaximumFractionDigits(2);
        dformt.setMinimumFractionDigits(2);
        dformt.setGroupingUsed(false);
        valStr = dformt.format(val);

        int flen = valStr.length();
        // Adds 7 minus the length in spaces. For 12.5 the text "12.50" is 5 long, so 2 spaces give
        // "  12.50". Text of 7 or more characters is left as it is.
        for (int i = flen; i <= 6; i++)
            valStr = " " + valStr;

        return valStr;
    }

    /**
     * Lossless PNG encoding; the quality value 100 is ignored for PNG. A null bitmap gives an
     * empty array rather than an exception.
     */
    public static byte[] getImageBytes(Bitmap bm) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Returning early skips compress, which would fail on a null receiver.
        if (bm == null) return stream.toByteArray();
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Expects the value to read as yyyyMMdd (at least 8 digits) and reorders it to dd-MM-yyyy.
     * Shorter values throw StringIndexOutOfBoundsException, and a null value throws on toString.
     */
    public String FormatLongToDateStr(Long dtVal) {
        String dateStr = "";
        String dtStr = dtVal.toString();
        String year = dtStr.substring(0, 4);
        String month = dtStr.substring(4, 6);
        String date = dtStr.substring(6, 8);
        dateStr = date + "-" + month + "-" + year;

        return dateStr;
    }

    /**
     * Expects yyyyMMddHHmm digits and gives "dd-MM-yyyy HH:mm". Null gives "".
     */
    public String FormatLongToDateTimeStr(Long dtVal) {
        if (dtVal == null) return "";
        String dateStr = "";
        try {
            String dtStr = dtVal.toString();
            String year = dtStr.substring(0, 4);
            String month = dtStr.substring(4, 6);
            String date = dtStr.substring(6, 8);
            String hour = dtStr.substring(8, 10);
            String min = dtStr.substring(10, 12);
            dateStr = date + "-" + month + "-" + year + " " + hour + ":" + min;
        } catch (Exception e) {
            dateStr = dtVal.toString();
        }
        return dateStr;
    }

    /**
     * Inverse of FormatLongToDateStr: the yyyyMMdd text can be parsed to a Long and stored. A null
     * date makes format throw, and the result is then "0".
     */
    public String FormatDatetoLongStr(Date dtVal) {
        String dateStr = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            dateStr = dateFormat.format(dtVal);
        } catch (Exception e) {
            dateStr = "0";
        }
        return dateStr;
    }

    /**
     * Gives yyyyMMddHHmm for FormatLongToDateTimeStr. On failure it returns "" rather than "0".
     */
    public String FormatDateTimetoLongStr(Date dtVal) {
        String dateStr = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
            dateStr = dateFormat.format(dtVal);
        } catch (Exception e) {

        }
        return dateStr;
    }

    /**
     * Builds the path from getAppDir and creates it with any missing parents. Nothing is created
     * when external storage is not mounted, because getAppDir then returns null.
     */
    public void CreateAppFolder(String folderName, Context ctx) {
        File dir = getAppDir(ctx);
        if (dir != null) {
            if (!dir.exists()) dir.mkdirs();
        }
    }

    /**
     * Returns a folder named after the app_name string resource at the root of external storage.
     * Returns null when the storage is not mounted.
     */
    public File getAppDir(Context ctx) {
        File dir = null;
        String appName = ctx.getResources().getString(R.string.app_name);
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // With or without the write permission, the same path is returned.
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
                dir = new File(Environment.getExternalStorageDirectory(), appName);
            else {
                // The permission request runs asynchronously, so the path is returned before the
                // user answers and may not be writable yet.
                requestPermission(ctx);
                dir = new File(Environment.getExternalStorageDirectory(), appName);
            }
        }
        return dir;
    }

    /**
     * Concatenates thisStr len times: "ab" with 3 gives "ababab". Null, empty or a len of zero or
     * less gives "".
     */
    public String replicate(String thisStr, int len) {
        String validStr = "";
        if (thisStr != null) {
            if (!thisStr.isEmpty()) {
                for (int i = 0; i < len; i++)
                    validStr = validStr + thisStr;
            }
        }
        return validStr;
    }

    //   Request Permission PopUp Message
    private boolean requestPermission(final Context ctx) {
        // ctx must be an Activity; any other Context throws ClassCastException here.
        final Activity activity = (Activity) ctx;
        // When the system says a rationale should be shown, the request is held back behind a
        // dialog and only sent if the user presses Permit. Otherwise it is sent at once. Both
        // paths use request code 1, which the Activity's permission callback receives.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("Permission Required")
                    .setPositiveButton("Permit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
            builder.show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        // The result is always true and says nothing about whether permission was granted.
        return true;
    }

    //      Get Serial Number from the serials table. ---- IncrementSrChk  false=NO, true=YES
    public long GetSerialUpdate(String SrName, Boolean IncrementSrChk, DBHelper dbh) {
        // A name with no row yet starts at 1, and this initial value is returned in that case.
        long SrNo = 1;
        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor cursor = db.query("serials", new String[]{"serial_no"}, "serial_name = ?",
                new String[]{SrName}, null, null, null);
        // For an existing row, the value read before the update is returned, so with increment on,
        // successive calls return 5, 6, 7 and the row stays one ahead.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            SrNo = cursor.getLong(0);
            cursor.close();
            // The update runs after the read on the same database without a transaction.
            if (IncrementSrChk) {
                String SrSQL = "update serials set serial_no=serial_no+1 where serial_name=?;";
                db.execSQL(SrSQL, new Object[]{SrName});
            }
            return SrNo;
        }
        // No row yet: a new one is inserted so the next call finds it.
        cursor.close();
        ContentValues Sercont = new ContentValues();
        Sercont.put("serial_name", SrName);
        // Keeps the same rule as the update path: with increment on, this call returns 1 and
        // stores 2, so the next call returns 2.
        if (IncrementSrChk)
            Sercont.put("serial_no", 2);   //insert already incremented AND returns 1
        else
            Sercont.put("serial_no", 1);    //insert without increment
        db.insert("serials", null, Sercont);
        return SrNo;
    }


    //       Get Android ID
    public String GetAndroidID(Context ctx) {
        // Returns null when the lookup throws, so callers must handle a null ID.
        String androidID = null;
        try {
            androidID = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return androidID;
    }

    /**
     * Gives the random install ID stored in the app's files directory. The fallback string is
     * built only when id returns null.
     */
    public String GetInstallID(Context ctx) {
        // A new Installation is made on every call, so its cached sID lasts for this call only.
        // Persistence across calls and restarts comes from the file.
        String s = new Installation().id(ctx);
        // The fallback is the current time as MMyyHHmmssdd, 12 digits, so it changes from second
        // to second and is not stored.
        if (s == null) {
            SimpleDateFormat dFmt = new SimpleDateFormat("MMyyHHmmssdd");
            Date dt = new Date();
            s = dFmt.format(dt);
        }
        return s;
    }

    /**
     * Inner, non-static class holding one install ID per instance. The file is written once and
     * read back on later calls.
     */
    public class Installation {
        private static final String INSTALLATION = "TempInst.dbf";
        private String sID = null;

        /**
         * synchronized so two threads on the same instance cannot both find the file missing and
         * write two different IDs. Any I/O or decoding failure is rethrown unchecked.
         */
        public synchronized String id(Context context) {
            if (sID == null) {
                File installation = new File(context.getFilesDir(), INSTALLATION);
                try {
                    // The file is only created when it is missing, so the first stored UUID is
                    // kept for as long as the app's files directory exists.
                    if (!installation.exists()) writeInstallationFile(installation);
                    sID = readInstallationFile(installation);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return sID;
        }

        /**
         * Reads the whole file in one piece; the length is cast to int, which is enough for a
         * UUID-sized file.
         */
        private String readInstallationFile(File installation) throws IOException {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            // new String and the getBytes in writeInstallationFile both use the default charset.
            // Shifted characters above 127 round-trip as long as that charset stays the same.
            return decrypt(new String(bytes));
        }

        /**
         * Stores a random UUID, 36 characters of hex digits and hyphens, passed through encrypt.
         */
        private void writeInstallationFile(File installation) throws IOException {
            FileOutputStream out = new FileOutputStream(installation);
            String id = UUID.randomUUID().toString();
            // encrypt trims, and a UUID has no surrounding spaces, so decrypt gives back the exact
            // UUID.
            out.write(encrypt(id).getBytes());
            out.close();
        }
    }

    // Shifts every character up by the code of the first character plus one.
    public String encrypt(String data) {
        String encStr = "";
        if (data == null) return "";
        if (data.isEmpty()) return "";
        // Leading and trailing whitespace is removed before shifting and cannot be restored by
        // decrypt.
        data = data.trim();
        int lenStr = data.length();
        // The shift is the first character's code plus one. For "ab", 'a' is 97, so the shift is
        // 98 and the output codes are 195 and 196.
        int cha = data.charAt(0);
        cha = cha + 1;
        for (int i = 0; i < lenStr; i++) {
            encStr = encStr + (char) (data.charAt(i) + cha);
        }
        return encStr;
    }

    // Reverses encrypt: the shift is recovered from the first encrypted character.
    public String decrypt(String data) {
        String decStr = "";
        if (data == null) data = "";
        int lenStr = data.length();
        if (lenStr == 0) return "";
        int cha = data.charAt(0);
        // The first encrypted code is always 2×c+1, where c is the first plain code, so (x−1)/2+1
        // gives back the shift c+1. For 195 that is 194/2+1 = 98, and 195−98 = 97, which is 'a'.
        cha = ((cha - 1) / 2) + 1;
        for (int i = 0; i < lenStr; i++) {
            decStr = decStr + (char) (data.charAt(i) - cha);
        }
        return decStr;
    }

    // Salted PBKDF2 hash of a password, as "salt:hash" in Base64. The salt is taken from stored
    // when that is such a hash, else a new random one is made.
    public String HashPassword(String password, String stored) {
        byte[] salt = new byte[16];
        // 16 salt bytes encode to 22 Base64 characters plus "==", so the first 24 characters of a
        // stored "salt:hash" are exactly its salt. Hashing the same password with that stored
        // value returns an identical string, which lets a caller compare for equality.
        if (stored != null && stored.matches("[A-Za-z0-9+/]{22}==:.*")) salt = Base64.decode(stored.substring(0, 24), Base64.NO_WRAP);
        else new SecureRandom().nextBytes(salt);
        try {
            // 10,000 iterations and a 256-bit key, so the hash part encodes 32 bytes. A null
            // password throws NullPointerException.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a 16-character key from whichever source qualifies first: an NIC of 14 or more
     * characters, then a phone of 10 or more, then the install ID. It is grouped in fours with a
     * trailing -0, -1 or -2 naming the source.
     */
    public String GetAppID(String pNic, String pPhone, String pInstallID) {
        String appID = "";
        String lastPart = "0";
        // An NIC of 14 to 16 characters is left-padded with '0' to 16.
        if (pNic != null && pNic.length() >= 14) {
            // A longer NIC is cut to 15 characters and then padded with one leading '0', giving
            // 16.
            if (pNic.length() > 16) {
                appID = pNic.substring(0, 15);
            } else appID = pNic;
            while (appID.length() < 16) {
                appID = "0" + appID;
            }
            lastPart = "0";
        } else if (pPhone != null && pPhone.length() >= 10) {
            // Digits and non-digits are split. If fewer than 8 non-digits exist, the digits are
            // added to the character pool used for padding.
            String NumPart = pPhone.replaceAll("\\D+", "");
            String CharPart = pPhone.replaceAll("\\d", "");
            // This makes the pool non-empty for an all-digit phone, whose digits then serve as
            // padding.
            if (CharPart.length() < 8) CharPart = CharPart + NumPart;
            int idx = 0;
            // Appends the decimal character code of each pool character until 16 digits are
            // reached. For phone 0771234567 the pool is "0771234567"; appending 48, 55 and 55
            // gives "0771234567485555".
            while (NumPart.length() < 16) {
                NumPart = NumPart + (int) (CharPart.charAt(idx));
                idx++;
            }
            // Trims any overshoot, since each appended code can add two or three digits at once.
            if (NumPart.length() > 16) appID = NumPart.substring(0, 16);
            else appID = NumPart;
            lastPart = "1";
        } else {
            // Same padding rule applied to the install ID, which for a UUID mixes hex letters and
            // digits.
            String NumPart = pInstallID.replaceAll("\\D+", "");
            String CharPart = pInstallID.replaceAll("\\d", "");
            if (CharPart.length() < 8) CharPart = CharPart + NumPart;
            int idx = 0;
            while (NumPart.length() < 16) {
                NumPart = NumPart + (int) (CharPart.charAt(idx));
                idx++;
            }
            // Unlike the phone branch, an over-long result is cut to 15 characters, so the grouped
            // key has one digit fewer.
            if (NumPart.length() > 16) {
                appID = NumPart.substring(0, 15);
            } else appID = NumPart;
            lastPart = "2";
        }
        String resultID = "";
        // Inserts '-' before every fourth character after the first: "0771234567485555" becomes
        // "0771-2345-6748-5555".
        for (int i = 0; i < appID.length(); i++) {
            if (i % 4 == 0 && i != 0) resultID = resultID + "-";
            resultID = resultID + appID.charAt(i);
        }
        // With the source marker the example above ends as "0771-2345-6748-5555-1".
        resultID = resultID + "-" + lastPart;
        return resultID;
    }

    /**
     * Returns epoch milliseconds from the network provider's last fix, or the device clock when
     * there is none. Returns 0 only when neither location permission is granted.
     */
    public Long GetCurrentLocTime1(Context ctx) {
        long mTime = 0;
        // Both fine and coarse permission are accepted. The 0 return lets callers tell "no
        // permission" apart from a real time.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return 0L;
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastLocation != null) mTime = lastLocation.getTime();
        }
        // A missing fix, or a fix whose time is 0, falls back to System.currentTimeMillis.
        if (mTime == 0) mTime = System.currentTimeMillis();
        return mTime;
    }


    /**
     * Returns the decrypted contents of the login file only if the file was last modified on the
     * same day of the month as today. Otherwise the file is deleted and "" is returned.
     */
    public String GetLoginInfo(Context ctx) throws IOException {
        String lDecrypt = "";
        File fileDir = new File(ctx.getFilesDir(), "loginInfo.log");
        // lastModified gives 0 for a missing file, so its day is then the epoch's day in the
        // device time zone.
        Long fileDt = fileDir.lastModified();
        Date fileDate = new Date(fileDt);
        Calendar calend = Calendar.getInstance();
        calend.setTime(fileDate);
        int fileDateDd = calend.get(Calendar.DATE);
        Date sysDate = new Date();
        calend.setTime(sysDate);
        int sysdateDd = calend.get(Calendar.DATE);
        // Only the day-of-month field is compared, not month or year, so a file written on the
        // same date number of another month still passes.
        if (fileDateDd != sysdateDd) {
            try {
                if (fileDir.exists())  fileDir.delete();
                return "";
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Covers a missing file whose epoch day happened to match today.
        if (!fileDir.exists())   return lDecrypt;
        try {
            RandomAccessFile f = new RandomAccessFile(fileDir, "r");
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            lDecrypt = new String(bytes);
            // The file is expected to hold text written with encrypt. Other I/O errors propagate
            // through the declared IOException.
            lDecrypt = decrypt(lDecrypt);
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        }
        return lDecrypt;
    }

    /**
     * Removes both the login file and the regshown.log marker. Deletion failures are ignored.
     */
    public void ClearLogin(Context ctx) {
        File fileDir = new File(ctx.getFilesDir(), "loginInfo.log");
        try {
            if (fileDir.exists()) fileDir.delete();
            File regFile = new File(ctx.getFilesDir(), "regshown.log");
            if (regFile.exists()) regFile.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Writes each listed file as a top-level entry of a new archive, named after the text
     * following its last '/'. Any failure is printed, and the caller is not told.
     */
    public void zipFiles(String[] files, String zipFileName) {

        try {
            //  Define a stream to write the zip archive to
            FileOutputStream fos = new FileOutputStream(zipFileName);

            //  Write to the archive using a ZipOutputStream
            ZipOutputStream out = new ZipOutputStream(
                    new BufferedOutputStream(fos));

            //  Set the buffer size
            int len;
            // A 1 MiB read buffer is shared by every file in the loop.
            int BUFFER = 1024 * 1024;
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < files.length; i++) {
                //  Create a FileInputStream and a BufferedInputStream
                FileInputStream fi = new FileInputStream(files[i]);
                BufferedInputStream origin =
                        new BufferedInputStream(fi, BUFFER);

                // Only '/' is treated as a separator. Two inputs with the same file name give
                // duplicate entry names, which ZipOutputStream rejects with an exception.
                int idx = files[i].lastIndexOf("/");
                String flNm = files[i].substring(idx + 1);
                //  Create a new Zip entry
                ZipEntry entry = new ZipEntry(flNm);
                //  Place the Zip entry in the ZipOutputStream object
                out.putNextEntry(entry);
                //  Now write the content of the file to the ZipOutputStream
                while ((len = origin.read(data, 0, BUFFER)) != -1) {

                    out.write(data, 0, len);
                }
                //  Close the stream
                origin.close();
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    /**
     * Zips one file as a single entry, or a directory with its folder name kept in the entry
     * paths. Returns false on any exception, true otherwise.
     */
    public boolean zipFileAtPath(String sourcePath, String toLocation) {
        final int BUFFER = 2048;
        File sourceFile = new File(sourcePath);
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(toLocation);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            if (sourceFile.isDirectory()) {
                // Cutting at the parent path's length keeps the folder name: for /a/b/docs, the
                // file /a/b/docs/x.txt gets the entry "/docs/x.txt", leading separator included.
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            } else {
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Recurses depth first and adds only files, so empty directories produce no entries.
     */
    private void zipSubFolder(ZipOutputStream out, File folder,
                              int basePathLength) throws IOException {
        final int BUFFER = 2048;
        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                String unmodifiedFilePath = file.getPath();
                // basePathLength comes from the top-level call and is the same at every depth, so
                // nested files keep their full path below the zipped folder's parent.
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(relativePath);
                out.putNextEntry(entry);
                int count;
                byte data[] = new byte[BUFFER];
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        }
    }

    /**
     * split drops trailing empty strings, so "a/b/" gives "b". A path of only slashes, such as
     * "/", splits to an empty array and gives "".
     */
    public String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        // An empty input splits to one empty string and also ends up returning "".
        if (segments.length == 0)
            return "";
        return segments[segments.length - 1];
    }

    /**
     * Opens a share chooser for a PDF. Nothing happens when the file does not exist.
     */
    public void SharePDF(String fileURL, Context ctx) {
        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
        File fileWithinMyDir = new File(fileURL);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(ctx,
                    ctx.getApplicationContext().getPackageName() + ".provider", fileWithinMyDir);
        } else {
            data = Uri.fromFile(fileWithinMyDir);
        }

        // The Uri is built before this check, so the provider lookup runs even for a missing file.
        if (fileWithinMyDir.exists()) {
            intentShareFile.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentShareFile.setType("application/pdf");
            intentShareFile.putExtra(Intent.EXTRA_STREAM, data);
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "BIZPOS");
            intentShareFile.putExtra(Intent.EXTRA_TEXT, "Created and shared with bizpos (contact@mail.example)");
            ctx.startActivity(Intent.createChooser(intentShareFile, "PDF"));
        }
    }

    /**
     * Opens the PDF in whatever app handles application/pdf, using the same Uri rule as SharePDF,
     * with read access granted.
     */
    public void viewPdf(String fileURL, Context ctx) {
        File fileWithinMyDir = new File(fileURL);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(ctx,
                    ctx.getApplicationContext().getPackageName() + ".provider", fileWithinMyDir);
        } else {
            data = Uri.fromFile(fileWithinMyDir);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Failure, such as no app handling the type, is reported with a toast rather than thrown.
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            String excpMsg = e.getMessage();
            Toast.makeText(ctx, "Viewer may not installed..!. " + excpMsg, Toast.LENGTH_SHORT).show();
            // If a fixed viewer package is missing, its store page is opened through a market:
            // Uri. If that package is present, the error is only shown.
            boolean appExists = isAppInstalled(ctx, "com.google.android.apps.pdfviewer");
            if (!appExists) {
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setData(Uri.parse("market://details?id=com.google.android.apps.pdfviewer"));
                    ctx.startActivity(it);
                } catch (Exception e1) {
                    Toast.makeText(ctx, "Please install pdfviewer : " + excpMsg, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ctx, "Error..!. " + excpMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Null or empty text becomes zero, and a leading '.' gets a '0' prefix. Any other text
     * BigDecimal cannot parse throws NumberFormatException.
     */
    public BigDecimal saBigDecimal(String val) {
        if (val == null) val = "0";
        if (val.isEmpty()) val = "0";
        // Only a leading '.' is handled, so "-.5" is passed on unchanged.
        if (val.startsWith(".")) val = "0" + val;
        return new BigDecimal(val);
    }

    /**
     * Uses the NameNotFoundException from getApplicationInfo as the "not installed" signal.
     */
    public static boolean isAppInstalled(Context mContext, String pckName) {
        try {
            mContext.getPackageManager().getApplicationInfo(pckName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body in the JSONObject's key order. {"a":"x
     * y","b":1} gives "a=x+y&b=1".
     */
    public String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            Object value = params.get(key);

            // The separator goes before every pair but the first, so there is no leading or
            // trailing '&'. An empty object gives "".
            if (first)
                first = false;
            else
                result.append("&");
            // URLEncoder encodes spaces as '+' and escapes '&' and '=', so values cannot break the
            // pairs apart.
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString()  ;

    }

    // Posts params form-encoded to link; returns the reply text, or a text starting "Error"
    public String PostToWeb(String link, JSONObject params) {
        HttpURLConnection conn = null;
        try {
            // 15-second limits on both connect and read. The body is written before the status is
            // read, since getResponseCode sends the request.
            conn = (HttpURLConnection) new URL(link).openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStream os = conn.getOutputStream();
            os.write(getPostDataString(params).getBytes("UTF-8"));
            os.close();
            // Any status other than 200, redirects included, is reported as an error string with
            // the code appended.
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return "Error : unsuccessful Error Code" + responseCode;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line reply comes back as one joined line. A
            // reply body that itself starts with "Error" looks like a failure to callers.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();
        } catch (Exception e) {
            return "Error:" + e.toString();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * True only when there is an active network and it reports itself connected. No active network
     * gives false.
     */
    public boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads the user_group setting through DBHelper.GetSetting, passing "0" as the default along
     * with a label, a type and two numbers.
     */
    public int GetUserGroup(Context ctx) {
       //Get user_group from settings, 0=Member,1=Admin,9=Super
        DBHelper dbh = new DBHelper(ctx);
        final String usergroup = dbh.GetSetting("user_group", "0",
                "User Group(0=Member,1=Admin,9=Super)", "String", 501, 0);
        // The stored value must be an integer string, or parseInt throws NumberFormatException.
        return Integer.parseInt(usergroup);
    }

}
