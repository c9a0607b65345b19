/*
 * Keeps text logs under eraserlogs on external storage, one record per line in the form
 * path/name//extension//date//filter, with a fifth field temp appended while a record is marked
 * temporary. Writers append a line. The editors read the whole file named by
 * navBarActivity.getCurrentLoggingFile(), pick the last line whose DatedRecord path or name
 * matches, change or drop it, and rewrite the file from scratch. Every method except
 * createFileIfDoesntExist takes the one static lock, so reads and rewrites from different threads
 * do not interleave.
 */
package com.dravatra.eraser;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.locks.ReentrantLock;

public class DateLogging {
    /**
     * Being reentrant, a thread that already holds it can lock it again, as checkIfNonTempRecord
     * does through GetLoggedDates; each lock must be matched by one unlock.
     */
    public static ReentrantLock lock = new ReentrantLock();
    /**
     * Appends one dated record to CONSTS.loggingFileName, creating the folder and file first. For
     * filePath /x and fileName a.b.jpg the extension is .jpg, taken from the last dot, and the
     * line is /x/a.b.jpg//.jpg//<date>//<filter>; with an empty filePath the line starts with the
     * bare name.
     */
    public static void LogDateForFile(String filePath, String fileName, String date) {
        lock.lock();
        try {

            createFileIfDoesntExist(CONSTS.loggingFileName);
            File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "eraserlogs");
            File logFile = new File(dir, CONSTS.loggingFileName);

            // Opened in append mode, so earlier records stay; the writer is already open when the
            // name is checked, hence the close on the early return below.
            FileWriter fileWriter = new FileWriter(logFile, true /*append*/);

            String filter = "downloads";
            if(fileName.lastIndexOf(".") == -1){
                Logger.Log("Error", "Received non extension file to logdateforfile");
                fileWriter.close();
                // This return skips the final unlock, so the lock is released here.
                lock.unlock();
                return;
            }
            String extension = fileName.substring(fileName.lastIndexOf("."));
            // The filter becomes media when the extension maps to image or video, contacts when it
            // maps to contact, and stays downloads otherwise.
            if(DeleteDateGetter.extensionsToTypes(extension).equals("image") ||
                    DeleteDateGetter.extensionsToTypes(extension).equals("video")){
                filter = "media";
            }
            else if(DeleteDateGetter.extensionsToTypes(extension).equals("contact")){
                filter = "contacts";
            }

            if(filePath.equals("")){
                fileWriter.append(fileName + "//" + extension + "//" + date + "//" + filter + "\n");
            }
            else {
                fileWriter.append(filePath + "/" + fileName + "//" + extension + "//" + date + "//" + filter + "\n");
            }
            fileWriter.flush();
            fileWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        lock.unlock();
    }

    /**
     * Creates the eraserlogs folder, and an empty file of the given name inside it, when either is
     * missing; a failed create is only printed, so callers may still go on to open a file that
     * does not exist.
     */
    public static void createFileIfDoesntExist(String fileName){
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "eraserlogs");
        File logFile = new File(dir, fileName);
        if(!dir.exists()){
            dir.mkdirs();
        }
        if(!logFile.exists()) {
            try {
                logFile.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the file's lines without their newlines. An empty file gives a one-element array
     * holding an empty string, and so does a read failure, because out is then left as the initial
     * placeholder instead of being set to null.
     */
    public static String[] GetLoggedDates(String fileName) {
        lock.lock();
        String content = "";

        String[] out = new String[1];
        out[0] = "";

        createFileIfDoesntExist(fileName);
        File file = new File(Environment.getExternalStorageDirectory() + File.separator +  "eraserlogs", fileName);
        FileInputStream fInput;
        try {
            fInput = new FileInputStream(file);
            DataInputStream in = new DataInputStream(fInput);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                content += strLine + "\n";
            }
            br.close();
            in.close();
            fInput.close();
            // Setting out to null marks a complete read, so the split content is returned below.
            out = null;
        }
        catch (IOException ignored){
        }

        lock.unlock();
        if(out != null){
            return out;
        }
        // split drops trailing empty strings, so the final newline adds no empty last element.
        return content.split("\n");
    }

    /**
     * Drops the last line whose record path equals path and that ends with //temp, then rewrites
     * the whole file. Each line must parse as a DatedRecord, with at least four // fields, or the
     * constructor throws.
     */
    public static void removeTempLineByPath(String path) {
        lock.lock();
        // This file is not created here when missing; a missing file ends the call at the catch
        // below.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "eraserlogs", navBarActivity.getCurrentLoggingFile());
        List<String> text_content = new LinkedList<>();

        Scanner scanner;
        try {
            scanner = new Scanner(new FileInputStream(file), "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.Log("Error", "Failed to open file in removetemplinebypath");
            lock.unlock();
            return;
        }

        while (scanner.hasNextLine()) {
            text_content.add(scanner.nextLine());
        }
        scanner.close();
        // With no temp record for the path the file is written back unchanged.
        int removeIndex = -1;
        for (String line : text_content) {
            if(new DatedRecord(line).path.equals(path)){
                if(line.endsWith("//temp")) {
                    // indexOf gives the first line with equal text; equal lines are alike, so
                    // removing that one has the same result.
                    removeIndex = text_content.indexOf(line);
                }
            }
        }
        if(removeIndex != -1) {
            text_content.remove(removeIndex);
        }
        Log.d("DateLogging", "Removing row");

        BufferedWriter bufferedWriter;
        try {
            // false truncates the file, so the kept lines are written back in full, each followed
            // by a newline.
            bufferedWriter = new BufferedWriter(new FileWriter(file, false));
        } catch (IOException e) {
            e.printStackTrace();
            lock.unlock();
            Logger.Log("Error","Writer failed to init at removetemplinebypath");
            return;
        }

        for (String line : text_content) {
            try {
                bufferedWriter.write(line + "\n");
                // A failed line is logged and skipped, and writing carries on with the next one.
                bufferedWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.Log("Error","write or flush failed in removetemplinebypath");
            }
        }

        try {
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.Log("Error","close failed in removetemplinebypath");
        }

        lock.unlock();
    }

    /**
     * Removes the last line whose record path equals path, temporary or not. When none matches, it
     * logs an error and returns before opening the writer, leaving the file untouched.
     */
    public static void removeLineByPath(String path) {
        lock.lock();
        List<String> lines = new LinkedList<>();

        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "eraserlogs", navBarActivity.getCurrentLoggingFile());


        Scanner scanner;
        try {
            scanner = new Scanner(new FileInputStream(file), "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.Log("Error", "failed to open file in removelinebypath");
            lock.unlock();
            return;
        }

        while (scanner.hasNextLine()) {
            lines.add(scanner.nextLine());
        }
        scanner.close();
        int removeIndex = -1;
        for (String line : lines) {
            if(new DatedRecord(line).path.equals(path)){
                removeIndex = lines.indexOf(line);
            }
        }
        if(removeIndex == -1){
            Logger.Log("Error", "line index was -1 in removelinebypath");
            lock.unlock();
            return;
        }
        lines.remove(removeIndex);

        Log.d("DateLogging", "Removing row");

        BufferedWriter bufferedWriter;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file, false));
        } catch (IOException e) {
            e.printStackTrace();
            Logger.Log("Error", "writer failed to init in removelinebypath");
            lock.unlock();
            return;
        }
        for (String line : lines) {
            try {
                bufferedWriter.write(line + "\n");
                bufferedWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.Log("Error", "write or flush failed in removelinebypath");
            }
        }

        try {
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.Log("Error", "close failed in removelinebypath");
        }

        lock.unlock();
    }

    /**
     * Clears the temporary mark on the last //temp line for path by cutting everything from its
     * last // onward, so /x/a.jpg//.jpg//D//media//temp becomes /x/a.jpg//.jpg//D//media; the file
     * is rewritten in full.
     */
    public static void modifiyTempToPath(String path) {
        lock.lock();
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "eraserlogs", navBarActivity.getCurrentLoggingFile());
        List<String> text_content = new LinkedList<>();

        Scanner scanner;
        try {
            scanner = new Scanner(new FileInputStream(file), "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.Log("Error", "file open failed in modifiytemptopath");
            lock.unlock();
            return;
        }

        while (scanner.hasNextLine()) {
            text_content.add(scanner.nextLine());
        }
        scanner.close();
        // With no temp record for the path fixIndex stays -1 and every line is kept as it is.
        int fixIndex = -1;
        for (String line : text_content) {
            if(new DatedRecord(line).path.equals(path)){
                if(line.endsWith("//temp")) {
                    fixIndex = text_content.indexOf(line);
                }
            }
        }

        BufferedWriter bufferedWriter;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file, false));
        } catch (IOException e) {
            e.printStackTrace();
            Logger.Log("Error", "writed failed to init in modifiytemptopath");
            lock.unlock();
            return;
        }

        // Counted by position, so of two identical lines only the matched one changes.
        int index = 0;
        for (String line : text_content) {
            try {
                if(index++ == fixIndex){
                    line = line.substring(0, line.lastIndexOf("//"));
                }
                bufferedWriter.write(line + "\n");
                bufferedWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.Log("Error", "write or flush failed in modifiytemptopath");
            }
        }

        try {
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.Log("Error", "close failed in modifiytemptopath");
        }

        lock.unlock();
    }

    /**
     * Marks the last line whose record path equals path as temporary by appending //temp; with no
     * match, fixIndex stays -1 and the file is rewritten unchanged.
     */
    public static void modifiyPathToTemp(String path) {
        lock.lock();
        List<String> text_content = new LinkedList<>();

        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "eraserlogs", navBarActivity.getCurrentLoggingFile());


        Scanner scanner;
        try {
            scanner = new Scanner(new FileInputStream(file), "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.Log("Error", "file open failed in modifypathtotemp");
            lock.unlock();
            return;
        }

        while (scanner.hasNextLine()) {
            text_content.add(scanner.nextLine());
        }
        scanner.close();

        int fixIndex = -1;
        for (String line : text_content) {
            if(new DatedRecord(line).path.equals(path)){
                fixIndex = text_content.indexOf(line);
            }
        }

        Logger.Log("debug", "modifiyparthtotemp found index is at " + fixIndex);

        BufferedWriter bufferedWriter;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file, false));
        } catch (IOException e) {
            e.printStackTrace();
            Logger.Log("Error", "writer init failed in modifypathtotemp");
            lock.unlock();
            return;
        }

        // Counted by position, so of two identical lines only the matched one changes.
        int index = 0;
        for (String line : text_content) {
            try {
                if(index++ == fixIndex){
                    line = line + "//temp";
                }
                bufferedWriter.write(line + "\n");
                bufferedWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.Log("Error", "flush or write failed in modifypathtotemp");
            }
        }

        try {
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.Log("Error", "close failed in modifypathtotemp");
        }

        lock.unlock();
    }

    /**
     * Reports whether any line of CONSTS.loggingFileName starts with fileName and does not end
     * with temp. The match is a prefix on the whole line, so /x/a matches both /x/a.jpg and
     * /x/ab.jpg. An empty log reads back as a single empty string and gives false.
     */
    public static boolean checkIfNonTempRecord(String fileName) {
        lock.lock();
        String[] text_content = GetLoggedDates(CONSTS.loggingFileName);
        boolean result = false;
        for(String line : text_content){
            if(line.startsWith(fileName)){
                if(!line.endsWith("temp")) {
                    result = true;
                }
            }
        }

        lock.unlock();
        return result;
    }

    /**
     * Returns the last line whose record fileName equals name, or an empty string when none
     * matches or opening the file or writer fails. For a contact record the compared name is the
     * part before ';', so Ann matches Ann;123.contact.
     */
    public static String getPathByNameAndDate(String name, String date){
        lock.lock();
        List<String> text_content = new LinkedList<>();

        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "eraserlogs", navBarActivity.getCurrentLoggingFile());

        Scanner scanner;
        try {
            scanner = new Scanner(new FileInputStream(file), "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.Log("error", "file open failed in getpathbynameanddate");
            lock.unlock();
            return "";
        }

        while (scanner.hasNextLine()) {
            text_content.add(scanner.nextLine());
        }
        scanner.close();

        String rightLine = "";
        for (String line : text_content) {
            if(new DatedRecord(line).fileName.equals(name)){
                rightLine = line;
            }
        }
        BufferedWriter bufferedWriter;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file, false));
        } catch (IOException e) {
            e.printStackTrace();
            Logger.Log("error", "writer init failed in getpathbynameanddate");
            lock.unlock();
            return "";
        }

        for (String line : text_content) {
            try {
                bufferedWriter.write(line + "\n");
                bufferedWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.Log("error", "write or flush failed in getpathbynameanddate");
            }
        }

        try {
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.Log("error", "clsoe failed in getpathbynameanddate");
        }

        lock.unlock();
        return rightLine;
    }


    /**
     * Appends an undated record to CONSTS.historyFileName, with the literal none in the date
     * field. filePath is always joined with /, so an empty filePath gives a line starting with /.
     */
    public static void LogHistoryToFile(String filePath ,String fileName) {
        lock.lock();

        createFileIfDoesntExist(CONSTS.historyFileName);
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "eraserlogs");
        File logFile = new File(dir, CONSTS.historyFileName);

        try {
            FileWriter fileWriter = new FileWriter(logFile, true /*append*/);

            String filter = "downloads";
            if(fileName.lastIndexOf(".") == -1){
                Logger.Log("Error", "Received non extension file to loghistorytofile");
                fileWriter.close();
                lock.unlock();
                return;
            }
            String extension = fileName.substring(fileName.lastIndexOf("."));
            if(DeleteDateGetter.extensionsToTypes(extension).equals("image") ||
                    DeleteDateGetter.extensionsToTypes(extension).equals("video")){
                filter = "media";
            }
            else if(DeleteDateGetter.extensionsToTypes(extension).equals("contact")){
                filter = "contacts";
            }

            // For filePath /x and name a.jpg this writes /x/a.jpg//.jpg//none//<filter>, using the
            // same filter rule as LogDateForFile.
            fileWriter.append(filePath + "/" + fileName + "//" + extension + "//none//" + filter + "\n");

            fileWriter.flush();
            fileWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            Logger.Log("error", "ioexception in loghistorytofile");
        }

        lock.unlock();
    }
}
