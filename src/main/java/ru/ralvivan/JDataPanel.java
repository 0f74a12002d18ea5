/*
 * Builds the form that collects a .key file, a .mk file and a .cer certificate through three
 * stacked JSelectedFilePanel steps under a greeting label. The constructor chains the steps and
 * activates only the first. Each step activates the next after its own successful choice, and the
 * getters read back what each step's path field shows.
 */
package ru.ralvivan;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JDataPanel extends JPanel{

	 /**
	  * Passed to each step as its number; the step compares it with STEP_PANEL_1 and STEP_PANEL_2
	  * to choose which name checks to run.
	  */
	 public static final int STEP_PANEL_1 = 1;
	 public static final int STEP_PANEL_2 = 2;
	 public static final int STEP_PANEL_3 = 3;  
	
	 private final String STEP_1 = "1 шаг";
	 private final String STEP_1_PATH_KEY = "Укажите путь к ключу *.key (используется для подписания)";
	 private final String STEP_1_HINT = "Он у вас на компьютере. Вы его используете как один из ключей для работы с клиент-банком ЦРБ.";
	 
	 private final String STEP_2 = "2 шаг";
	 private final String STEP_2_PATH_KEY = "Укажите путь к ключу *.mk (используется для подписания)";
	 private final String STEP_2_HINT = "Он у вас на компьютере. Вы его используете как один из ключей для работы с клиент-банком ЦРБ.";
	 
	 private final String STEP_3 = "3 шаг";
	 private final String STEP_3_PATH_KEY = "Укажите путь к скаченному сертификату *.cer";
	 private final String STEP_3_HINT = "<html>Скачайте файл, если еще не скачали, из клиент-банка ЦРБ по <a href=\"\">ссылке</a> и приложите сюда<html/>";
	
   private final JSelectedFilePanel keyPanel = new JSelectedFilePanel("Ключ","key", STEP_1, STEP_1_PATH_KEY, STEP_1_HINT, STEP_PANEL_1 );
   private final JSelectedFilePanel masterKeyPanel = new JSelectedFilePanel("Мастер-ключ","mk",STEP_2, STEP_2_PATH_KEY, STEP_2_HINT, STEP_PANEL_2);
   private final JSelectedFilePanel certificatePanel = new JSelectedFilePanel("Сертификат","cer", STEP_3, STEP_3_PATH_KEY, STEP_3_HINT, STEP_PANEL_3);
   
   private final JLabel forStartLab = new JLabel("<html>Добрый день!<br/>Для начала работы в интернет-банке ПСБ сформируйте временный сертификат.<br/>"
   		+ "Если вы не помните, где находится действующий сертификат, воспользуйтесь поиском на вашем компьютере. <br/>"
   		+ "Для этого введите в строку поиска названия расширений файлов «*.key» или «*.mk».<html/>");
   
  public JDataPanel() { 	 
  	setLayout(new GridBagLayout());
  	  
  	 GridBagConstraints constraints = new GridBagConstraints();  
     // gridy keeps its RELATIVE default, so with gridx fixed at 0 each add puts the component in a
     // new row below the last one.
     constraints.gridx = 0;
     constraints.weightx = 1.0;
     constraints.insets = new Insets(2, 5, 2, 2);
     constraints.anchor = GridBagConstraints.PAGE_START;
     constraints.fill = GridBagConstraints.HORIZONTAL;
     Font fontLab = new Font("Verdana", Font.PLAIN, 15);
     
     GridBagConstraints constraintsLab = new GridBagConstraints();  
     constraintsLab.gridx = 0;
     constraintsLab.weightx = 1.0;
     constraintsLab.insets = new Insets(2, 5, 0, 2);
     constraintsLab.anchor = GridBagConstraints.PAGE_START;
     constraintsLab.fill = GridBagConstraints.HORIZONTAL;  
     
     forStartLab.setFont(fontLab);
     add(forStartLab, constraintsLab);
     
     // The other two steps stay grey and ignore their buttons until the step before them succeeds.
     keyPanel.activateStep();
     keyPanel.setPreviouseNextPanel(null, masterKeyPanel); 
     masterKeyPanel.setPreviouseNextPanel(keyPanel, certificatePanel);
     
   	 add(keyPanel, constraints);
   	 add(masterKeyPanel, constraints);
   	 
   	 // With no next panel, a successful certificate choice only marks this step done.
   	 certificatePanel.setPreviouseNextPanel(certificatePanel, null);
   	 add(certificatePanel, constraints);

     // Only the glue has vertical weight, so it absorbs spare height and keeps the steps packed at
     // the top.
     constraints.weighty = 1.0;
     add(Box.createVerticalGlue(), constraints); //добавляет место на пустоту 
  }
  
  /**
   * Empty before any choice, the absolute path after a success, or an error message starting with
   * # after a failed one.
   */
  public String getKeyPath()
  {
  	return keyPanel.getAbsolutePath();
  }
  public String getMasterKeyPath()
  {
  	return masterKeyPanel.getAbsolutePath();
  }
  public String getCertificatePath()
  {
  	return certificatePanel.getAbsolutePath();
  }
	
}
