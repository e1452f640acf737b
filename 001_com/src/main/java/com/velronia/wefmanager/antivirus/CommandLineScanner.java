/*
 * Runs an external virus scanner as a child process on one file and turns its captured standard
 * output into a ScanResult. Configuration comes either from an XML source (first constructor) or
 * from direct values (second constructor). The settings are scanner path, result regex, vendor
 * name and argument list, and saveConfig writes back the same keys that the XML constructor reads.
 * scan builds a command array from the scanner path followed by the arguments, putting the file's
 * absolute path in place of the single-file placeholder. A non-empty regex match in the output
 * marks the result infected and becomes its report.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.common.exceptions.StoreException;
import com.velronia.common.util.FileUtil;
import com.velronia.util.ProcessRunner;
import com.velronia.common.util.text.HeaderTokenizer;
import com.velronia.common.config.XmlBuilder;
import com.velronia.common.config.XmlConfig;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommandLineScanner  extends AbstractAvProvider implements AvProvider {
   /**
    * Arguments that follow the scanner path in the command. scan reads its length, so it must be
    * set by a constructor, setArguments or parseArguments before scanning.
    */
   String[] argumentList;
   /**
    * Applied to the scanner's standard output; the extracted match becomes the report.
    */
   String resultRegex;
   String scannerPath;
   String vendorName;

   private static final String ARG_KEY = "arg";

   private static final String ARGUMENTS_KEY = "arguments";

   private static final String RESULT_REGEX_KEY = "resultRegex";

   private static final String SCANNER_PATH_KEY = "scannerPath";

   private static final String VENDOR_NAME_KEY = "vendorName";

   /**
    * Only an argument exactly equal to this token is replaced; a value such as
    * "--file=$SINGLE_FILE" is passed through unchanged because the whole string is compared.
    */
   public static final String SINGLE_FILE_PLACEHOLDER = "$SINGLE_FILE";

   public void setVendorName(final String name){
      vendorName = name;
   }

   public String[] getArguments() {
      return argumentList;
   }

   @Override
public ScanResult scan(final File file) {
      // A null or nonexistent file yields null rather than a ScanResult, so callers can tell "not
      // scanned" apart from a clean result.
      if(file==null){
         return null;
      }
      if(!file.exists()){
         return null;
      }

      final ScanResult result = new ScanResult();

      // Build the command array, which means adding the command with the argument list
      String[] arr = null;

      // When the executable is missing, the result carries the path in its virus name, and
      // infected is never set here.
      final File exec = new File(scannerPath);
      if(!exec.exists()){
         result.setVirusName(unnamed.D.k("") + scannerPath + unnamed.D.k(""));
         return result;
      }
      // Slot 0 holds the executable, so each argument shifts by one. For example, arguments {"-q",
      // "$SINGLE_FILE"} on /tmp/a.eml give {scannerPath, "-q", "/tmp/a.eml"}.
      arr = new String[argumentList.length + 1];
      arr[0] = scannerPath;
      for(int i = 0; i<argumentList.length; i++){
         String s = argumentList[i];
         // Replace the placeholder $SINGLE_FILE with the file name
         if( s.equals(SINGLE_FILE_PLACEHOLDER)){
            s = file.getAbsolutePath();
         }
         arr[i+1] = s;
      }
      final ProcessRunner pr = new ProcessRunner();
      final StringBuffer sb = new StringBuffer();
      final StringBuffer er = new StringBuffer();
      // Standard output goes to sb and standard error to er; the exit code is only printed and
      // plays no part in the verdict.
      final int code = pr.runCapture(arr, sb, er);
      System.out.println(unnamed.D.k("") + code);

      String report = null;
      // Infection is decided only by a non-empty match in standard output; a null or empty match
      // leaves the result as constructed.
      if((report = HeaderTokenizer.extractMatch(sb.toString(), resultRegex))!=null){
         if(report!=null && report.length()>0){
            result.setInfected(true);
            result.setReport(report);
         }
      }

      return result;
   }

   /**
    * Save the configuration.
    * 
    * @param rootNode The configuration XML node to save the data to.
    */
   @Override
   public void saveConfig(final Document doc, final Element rootNode, final String indent) {
      // Path and regex are written as CDATA, so characters such as < or & in a regex need no
      // escaping. The arguments become arg children under arguments, the same names the XML
      // constructor reads.
      final XmlBuilder xmlBuilder = new XmlBuilder(doc, rootNode, indent);
      xmlBuilder.addCdataElement(SCANNER_PATH_KEY, scannerPath);
      xmlBuilder.addCdataElement(RESULT_REGEX_KEY, resultRegex);
      xmlBuilder.addTextElement(VENDOR_NAME_KEY, vendorName);
      xmlBuilder.addPlainListElements(ARGUMENTS_KEY, ARG_KEY, Arrays.asList(argumentList));
   }

   /**
    * Designed to parse the string to separate the command line arguments.
    * 
    * @param s String to parse
    */
   public void parseArguments(final String s) {
      argumentList = FileUtil.splitArguments(s);

   }

   public String getResultRegex(){
      return resultRegex;
   }

   @Override
   public int getType(){
      return 3;
   }

   public void setResultRegex(final String regex){
      resultRegex = regex;
   }

   public String getVendorName(){
      return vendorName;
   }

   public CommandLineScanner(final String source, final String name, final boolean enabled) throws StoreException{

      // If the source cannot be loaded, construction fails with StoreException, so no scanner is
      // built with unset fields.
      final XmlConfig config = new XmlConfig(source);
      if(!config.isLoaded()){
         throw new StoreException(unnamed.D.k(""));
      }
      scannerPath = config.getText(SCANNER_PATH_KEY);
      vendorName = config.getText(VENDOR_NAME_KEY);
      resultRegex = config.getText(RESULT_REGEX_KEY);

      // When there is no arguments list, argumentList stays null.
      final List list = config.getChildTexts(ARGUMENTS_KEY, ARG_KEY);
      if(list!=null){
         argumentList = (String[]) list.toArray(new String[]{unnamed.D.k("")});
      }
      // name and enabled are fields inherited from AbstractAvProvider.
      this.name = name;
      this.enabled = enabled;
   }

   public CommandLineScanner(final String vendorName2, final String scannerPath2, final String[] argumentList2, final String resultRegex2){
      // Sets a fixed display name and leaves enabled at its inherited default.
      name ="Command Line Scanner";
      scannerPath = scannerPath2;
      argumentList = argumentList2;
      resultRegex = resultRegex2;
      vendorName = vendorName2;
   }

   public void setArguments(final String[] argList){
      argumentList = argList;
   }

   public void setScannerPath(final String path){
      scannerPath = path;
   }
   public String getScannerPath(){
      return scannerPath;
   }

}
