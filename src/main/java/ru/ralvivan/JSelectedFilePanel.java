/*
 * Shows one step of the file-picking form: a bordered card with a title, a prompt, a clickable
 * hint, a path field and a button that opens a file chooser for one extension. Steps link through
 * previous and next references. A step ignores its button until activateStep runs, and after a
 * valid choice it turns green and activates the next step. The chosen file's base name is kept in
 * fileName so the master-key step can demand the key step's name, and failures show in red in the
 * path field.
 */
package ru.ralvivan;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Панель выбора файлов
 */
public class JSelectedFilePanel extends RoundBorderPanel implements ActionListener {
	
	public static final Color COLOR_GREEN = new Color(23, 133, 67); //зеленый цвет для успех
	
	private JSelectedFilePanel nextPanel;// следующий объект шага, который разблокируется, после ввода данных
	private JSelectedFilePanel previousPanel;// предыдущий объект шага
	private String fileName; // имя, найденное при выборе файла
	private String extension; // разрешенное расширение файла
	private boolean isActive; // флаг активности шага
	private int num; // номер шага
	
	final JTextField fileNameField = new JTextField(); // поле для отображения пути к файлу или ошибки
	final JButton ellipsisButton = new JButton("Указать"); // кнока выбора файла
	final JFileChooser fileChooser = new JFileChooser(); // окно выбора файлов

  /**
   * Created by initPanel, which the constructor runs first; the step-state methods use them
   * directly.
   */
  private JLabel stepLbl;
  private JLabel iconLbl;
  private JLabel hintLbl;
  private JLabel pathLbl;
  
  //Действие, когда завершен шаг ввода данных для ключа или сертфиката
  public void setExecutedStep() {
		ImageIcon imgThisImg = null;
  	// Loads the done marker from the classpath root.
  	URL imgURL = JSelectedFilePanel.class.getResource("/ok.png");
		imgThisImg = new ImageIcon(imgURL);
		iconLbl.setIcon(imgThisImg);
		
		setColorBorder(COLOR_GREEN);
		stepLbl.setForeground(COLOR_GREEN);
		repaint();
  }
  
  //Действие, когда активируется шаг ввода данных для ключа или сертфиката
  public void activateStep() {  	
  	// initPanel never disables the button, so this flag is what makes actionPerformed ignore
  	// clicks on steps not yet activated.
  	isActive = true;
  	fileNameField.setEnabled(true);
  	stepLbl.setForeground(Color.BLUE);
  	setColorBorder(Color.BLUE);
  	
  	pathLbl.setForeground(Color.BLACK);
  	hintLbl.setForeground(Color.BLACK);
  	ellipsisButton.setEnabled(true);
  	repaint();
  }
  
	public String getFileName(){
		return fileName;
	}
	
	private void initPanel(String step, String path, String hint) {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Two columns, the first stretching and the second at preferred width, and four rows:
		// title with icon, prompt, hint, then path field with button.
		gridBagLayout.columnWidths = new int[] {0,  0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[] { 1.0, 0.0,
				Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0,
				Double.MIN_VALUE };
		setLayout(gridBagLayout);

		stepLbl = new JLabel();
		GridBagConstraints gbc_stepLbl = new GridBagConstraints();
		gbc_stepLbl.anchor = GridBagConstraints.WEST;
		gbc_stepLbl.insets = new Insets(10, 10, 5, 5);
		gbc_stepLbl.gridx = 0;
		gbc_stepLbl.gridy = 0;
		stepLbl.setFont(new Font("Tahoma", Font.BOLD, 16));
		// Starts light grey for the inactive look; activateStep recolours it.
		stepLbl.setForeground(Color.lightGray);
		stepLbl.setText(step);
		add(stepLbl, gbc_stepLbl);

		iconLbl = new JLabel();		
		GridBagConstraints gbc_iconLbl = new GridBagConstraints();	
		gbc_iconLbl.insets = new Insets(5,0,5,0);	
		gbc_iconLbl.gridx = 1;
		gbc_iconLbl.gridy = 0;	
		add(iconLbl, gbc_iconLbl);
		
		pathLbl = new JLabel();
		GridBagConstraints gbc_pathLbl = new GridBagConstraints();
		gbc_pathLbl.anchor = GridBagConstraints.WEST;
		gbc_pathLbl.insets = new Insets(0, 10, 5, 5);
		gbc_pathLbl.gridx = 0;
		gbc_pathLbl.gridy = 1;
		pathLbl.setFont(new Font("Tahoma", Font.PLAIN, 15));
		pathLbl.setForeground(Color.lightGray);
		pathLbl.setText(path);
		add(pathLbl, gbc_pathLbl);

		hintLbl = new JLabel();
		GridBagConstraints gbc_hintLbl = new GridBagConstraints();
		gbc_hintLbl.anchor = GridBagConstraints.WEST;
		gbc_hintLbl.insets = new Insets(0, 10, 5, 5);
		gbc_hintLbl.gridx = 0;
		gbc_hintLbl.gridy = 2;
		hintLbl.setText(hint);
		hintLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Any click on the hint opens a fixed web page in the default browser; failures are only
		// printed.
		hintLbl.addMouseListener(new MouseAdapter() {
				
			@Override
			public void mouseClicked(MouseEvent e) {		
				try {					
					Desktop.getDesktop().browse(new URL("https://bank.example/for-clients/phis-clients/online").toURI());
				} catch (IOException ex) {								
					ex.printStackTrace();
				} catch (URISyntaxException ex) {					
					ex.printStackTrace();
				}
			}
			});
				
		hintLbl.setFont(new Font("Tahoma", Font.PLAIN, 12));
		hintLbl.setForeground(Color.lightGray);
		
		add(hintLbl, gbc_hintLbl);

		GridBagConstraints gbc_fileNameField = new GridBagConstraints();
		gbc_fileNameField.insets = new Insets(5, 5, 5, 5);
		gbc_fileNameField.fill = GridBagConstraints.HORIZONTAL;
		gbc_fileNameField.gridx = 0;
		gbc_fileNameField.gridy = 3;
		fileNameField.setColumns(10);
		// Stays disabled until activateStep enables it.
		fileNameField.setEnabled(false);
		add(fileNameField, gbc_fileNameField);

		GridBagConstraints gbc_ellipsisButton = new GridBagConstraints();
		gbc_ellipsisButton.insets = new Insets(5,0,5,5);	
		gbc_ellipsisButton.gridx = 1;
		gbc_ellipsisButton.gridy = 3;
		add(ellipsisButton, gbc_ellipsisButton);
		
	}
	
	public void setPreviouseNextPanel(JSelectedFilePanel previous, JSelectedFilePanel next)
	{
		previousPanel = previous;
		nextPanel = next;
	}

  public JSelectedFilePanel(String title, String extension, String step, String pathKey, String hint, int num) {
  	initPanel(step, pathKey, hint);
  	
  	this.num = num;
  	this.extension = extension;
  	
    String filterDescription = title + " (*." + extension + ")";
    ellipsisButton.setUI(new RoundedButtonUI());
    ellipsisButton.setForeground(Color.WHITE);
    ellipsisButton.addActionListener(this);
    ellipsisButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
    
    // The chooser's all-files option stays available, so getFileName re-checks the extension after
    // a choice.
    fileChooser.setFileFilter(new FileNameExtensionFilter(filterDescription, extension));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
  	if(!isActive)  		
  		return;
  	
    int openDialogResult = fileChooser.showOpenDialog(this);
    // Cancelling or closing the dialog leaves the earlier choice and display untouched.
    if (openDialogResult == JFileChooser.APPROVE_OPTION) {
      File selectedFile = fileChooser.getSelectedFile();    
            
      try {
				// Assigned before the step-2 check below, so a rejected master-key name is still
				// what the key step later compares against. An invalid name skips the assignment
				// and keeps the old value.
				fileName = getFileName(selectedFile.getName(), extension);
			} catch (Exception ex) {
				setErrText(ex.getMessage());  				
				return;
			}
      
      if(num==JDataPanel.STEP_PANEL_2)
      {
      	// For example, client.key then client.mk passes, while other.key then client.mk fails.
      	// previousPanel has a name here because this step is only activated after the key step
      	// succeeds.
      	if(!getFileName().equals(previousPanel.getFileName()))
      	{
    			setErrText("#Названия сертификатов должны совпадать");
    			return;
    		}
      }
  		
      fileNameField.setText(selectedFile.getAbsolutePath());
      fileNameField.setForeground(Color.BLACK);
      
      // Replaces any red error state from an earlier attempt with the green border and tick.
      setExecutedStep();   
      
      ellipsisButton.setText("Изменить");   
     
      // The next step is activated after the first success only. A new key file whose name differs
      // from the master key already chosen makes the master key step fail again.
      if(nextPanel != null && !nextPanel.isActive){
      	nextPanel.activateStep();
      }
      else if(num==JDataPanel.STEP_PANEL_1 && nextPanel.getFileName() != null && !nextPanel.getFileName().equals(fileName))
      	nextPanel.setErrText("#Названия сертификатов должны совпадать");
    }
  }
  
  /**
   * Red border and the message in the path field. A done marker from an earlier choice is removed,
   * and the next step is not activated.
   */
  private void setErrText(String text){
  	iconLbl.setIcon(null);
  	stepLbl.setForeground(Color.BLUE);
  	setColorBorder(Color.RED);
  	repaint();
  	// The message replaces the shown path, so getAbsolutePath returns it; every message passed
  	// here starts with #.
  	fileNameField.setText(text);
  	fileNameField.setForeground(Color.RED);
  }
  
 
  /**
   * Returns the name without its extension, e.g. client.key with allowExt key gives client. A name
   * with no dot, or with two or more dots such as a.b.key, is rejected as incorrect. Any other
   * last extension is rejected as not allowed, including client.KEY, since the comparison is
   * exact.
   */
  private String getFileName(String name, String allowExt) throws Exception
  {
  	//Проверка переданной строки на крректность  	
  	if(name.lastIndexOf(".") == -1 || name.substring(0, name.lastIndexOf(".")).contains("."))
  	{    		
  		throw new Exception("#Указан некорректный файл");
  	}
  	else if(!name.substring(name.lastIndexOf(".") + 1).equals(allowExt))
  	{    		
  		throw new Exception("#Недопустимое расширение файла");
  	}
  	
  	return name.substring(0, name.lastIndexOf("."));    	
  }

	/**
	 * Reads the field text rather than a stored path, so the result follows the latest success or
	 * error.
	 */
	public String getAbsolutePath() {
		return fileNameField.getText();
	}
  
}
