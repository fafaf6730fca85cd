package Model;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * The names of the three serial ports chosen in the main window, kept as JSON in
 * DFUtilities.COM_FOLDER.
 */
public class COMPortSettings {
    public static final String FILE_NAME = "comPorts.json";

    private String com1Name;
    private String com2Name;
    private String com3Name;

    //on a first start the file, or even its folder, is missing and no name is chosen.
    public void loadSettings(){
        File f = new File(DFUtilities.COM_FOLDER + FILE_NAME);
        if(!f.exists()){
            return;
        }
        try(Reader r = new FileReader(f)){
            COMPortSettings s = new Gson().fromJson(r, COMPortSettings.class);
            if(s != null){
                com1Name = s.com1Name;
                com2Name = s.com2Name;
                com3Name = s.com3Name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveSettings(){
        try(Writer w = new FileWriter(DFUtilities.COM_FOLDER + FILE_NAME)){
            new Gson().toJson(this, w);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCom1Name() {
        return com1Name;
    }

    public void setCom1Name(String com1Name) {
        this.com1Name = com1Name;
    }

    public String getCom2Name() {
        return com2Name;
    }

    public void setCom2Name(String com2Name) {
        this.com2Name = com2Name;
    }

    public String getCom3Name() {
        return com3Name;
    }

    public void setCom3Name(String com3Name) {
        this.com3Name = com3Name;
    }
}
