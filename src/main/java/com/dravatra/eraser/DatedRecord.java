/*
 * Parses one log line of the form path/name//type//date//filter, optionally followed by //temp,
 * into public fields for display. It splits on //, takes the name after the last /, pulls a
 * contact's number out of a .contact name, shortens long names and formats the date. A line with
 * fewer than four fields throws ArrayIndexOutOfBoundsException.
 */
package com.dravatra.eraser;

public class DatedRecord {
    public String path;
    public String type;
    public String date;
    public String fileName;
    public String visualDate;
    public String visualName;
    public String filter;
    public String contactNumber;
    /**
     * True only when the line splits into exactly five fields, as it does once //temp has been
     * appended.
     */
    public boolean is_temp;
    public boolean isSelected;
    public DatedRecord(String line) {
        date = line.split("//")[2];
        type = line.split("//")[1];
        fileName = line.split("//")[0].split("/")[line.split("//")[0].split("/").length - 1];
        // path keeps the whole first field, name included; DateLogging compares against this
        // value.
        path = line.split("//")[0];
        filter = line.split("//")[3];
        is_temp = line.split("//").length == 5;
        isSelected = false;

        // Contact fileName logic - contact name and number separated by ';'

        if(fileName.endsWith(".contact")){
            // For Ann;123.contact the number is 123 and the name becomes Ann. Without a ';' the
            // number is the whole name before .contact, and the name is left unchanged.
            contactNumber = fileName.substring(fileName.lastIndexOf(";") + 1, fileName.lastIndexOf("."));
            if(fileName.contains(";")){
                fileName = fileName.substring(0, fileName.lastIndexOf(";"));
            }
        }

        // Visual Name logic - beginning to last part split with .. between them
        if (this.fileName.length() > CONSTS.ALLOWED_VISUAL_NAME_LENGTH){
            // A 40-character name keeps its first 29 characters, then "..", then its extension;
            // a name without a dot, such as a contact's, gets no extension.
            String beginning = fileName.substring(0, CONSTS.ALLOWED_VISUAL_NAME_LENGTH - 1);
            String ending = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
            visualName = beginning + ".." + ending;
        }
        else {
            visualName = fileName;
        }


        // Visual date creation
        if(date.equals("none")){
            // With no running activity, visualDate stays null.
            if (navBarActivity.mainActivity != null && navBarActivity.mainActivity.is_running) {
                visualDate = navBarActivity.mainActivity.getResources().getString(R.string.undated_item_date);
            }
            else{
                Logger.Log("Error", "activity wasnt running when datedrecord initied");
            }
        }
        else {
            // The date is read as yyyyMMddHHmm and shown as day/month/year, six spaces, then
            // hour:minute; a date shorter than 12 characters throws
            // StringIndexOutOfBoundsException.
            String year = date.substring(0, 4);
            String month = date.substring(4, 6);
            String day = date.substring(6, 8);
            String hour = date.substring(8, 10);
            String minute = date.substring(10, 12);
            String midVisual = day + "/" + month + "/" + year;
            String lastVisual = hour + ":" + minute;
            visualDate = midVisual + "      " + lastVisual;
        }
    }
}
