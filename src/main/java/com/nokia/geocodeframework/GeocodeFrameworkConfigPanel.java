/*
 * Swing panel where the user picks an import mode and source file, imports that file into a table,
 * then picks a geocoding mode, URL and credentials and starts or cancels a geocoding run. Each
 * widget pushes its value into the shared controller as soon as it changes, so the controller
 * always holds the current choices. The start button runs the controller on a new thread, and
 * setStartWorking and setEndWorking lock and unlock the widgets around a run. checkSourceInput
 * decides whether the start button is enabled, and checkGuiElementsForMode disables the credential
 * and URL fields for the RDF mode.
 */
package com.nokia.geocodeframework;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Singular geocode panel to select the mode and source table. 
 */
public class GeocodeFrameworkConfigPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared with the calculation thread: it holds the active import, geocoding mode, token, app
	 * id and table name that this panel writes.
	 */
	private GeocodeFrameworkController m_ptrController;
	private JLabel m_ptrPluginExplanationLabel;
	private JLabel m_ptrSourceFileLabel;
	private JButton m_ptrSourceFileChooserBtn;
	/**
	 * Last path taken from the file chooser or the typed field; importFile compares the field text
	 * against it to see whether the user typed a new path.
	 */
	private String m_strSourceFile;
	private JTextField m_ptrSourceFileInput;
	private JButton m_ptrImportFileBtn;
	private JLabel m_ptrTableNameLabel;
	private JTextField m_ptrTableNameInput;
	private JButton m_ptrStartCalculationBtn;
	private JLabel m_ptrNlpKeyLabel;
	private JPasswordField m_ptrNlpKey;
	private JLabel m_ptrNlpAppIdLabel;
	private JPasswordField m_ptrNlpAppIdKey;
	private JLabel m_ptrImportModeLabel;
	private JComboBox m_ptrImportModeBox;
	private JButton m_ptrImportModeExplanation;
	private JLabel m_ptrGeocodeModeLabel;
	private JComboBox m_ptrGeocodeModeBox;
	/**
	 * Non-null while a run started from this panel is active; the start button uses it to choose
	 * between starting and cancelling, and only setEndWorking clears it.
	 */
	private Thread m_ptrCalculationThread;
	/**
	 * Kept so setEndWorking can restore the label after setStartWorking changed it to "Cancel".
	 */
	private String m_strCalculationBtnText;
	private JLabel m_ptrUrlLabel;
	private JTextField m_ptrUrl;
	private JButton m_ptrStartExpBtn;
	/**
	 * Read by checkGuiElementsForMode so that non-RDF modes keep the credential and URL fields
	 * locked during a run.
	 */
	private boolean m_bGeocodingInProgress;

	/**
	 * Constructor
	 * 
	 * @param ptrController
	 */
	public GeocodeFrameworkConfigPanel(GeocodeFrameworkController ptrController)
	{
		// The controller must be stored before initialize, which reads its import and geocoding
		// mode lists to fill the combo boxes.
		m_ptrController = ptrController;
		m_ptrCalculationThread = null;
		m_strCalculationBtnText = "Start Geocoding (could take a while)";
		initialize();
	}

	/**
	 * Initializes the GUI
	 *
	 */
	private void initialize()
	{
		// Set before checkGuiElementsForMode runs at the end of the setup, so the credential
		// fields start enabled for non-RDF modes.
		m_bGeocodingInProgress = false;

		m_ptrPluginExplanationLabel = new JLabel();
		m_ptrPluginExplanationLabel
				.setText("<html>The geocoding framework can import a file into the database table (see file import mode).<br/>The table content (see table name for geocoding)<br/>can then be geocoded with different geocoding modes.<br/>NOTE: Geocoding via RDF can only be done via defined fields as import.</html>");
		m_ptrPluginExplanationLabel.setPreferredSize(new Dimension(200, 60));

		m_ptrImportModeLabel = new JLabel();
		m_ptrImportModeLabel.setText("Please select file import mode:");

		m_ptrImportModeBox = new JComboBox();
		m_ptrImportModeBox.setMinimumSize(new Dimension(40, 22));
		m_ptrImportModeBox.setMaximumSize(new Dimension(800, 22));
		// The listener is added before the items, so the selection events caused by filling and
		// selecting the box already update the controller.
		m_ptrImportModeBox.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// set current import
				if (m_ptrImportModeBox.getSelectedIndex() != -1)
				{
					// Combo box indices match the order of getImportMode(), because the box is
					// filled from that list below; the -1 guard skips events with no selection.
					List<GeocodeFrameworkImport> listWithImportModes = m_ptrController.getImportMode();
					m_ptrController.setCurrentActiveImport(listWithImportModes.get(m_ptrImportModeBox
							.getSelectedIndex()));
				}
			}
		});
		// Adding the first item makes it the selection and fires the listener above, so the
		// controller gets an active import at once.
		for(GeocodeFrameworkImport ptrImport : m_ptrController.getImportMode())
		{
			m_ptrImportModeBox.addItem(ptrImport.getImporterName());
		}
		// JComboBox fires an action event even when the index is already selected, so this sets
		// the first import as active; it throws if the controller offers no import modes.
		m_ptrImportModeBox.setSelectedIndex(0);
		
		m_ptrImportModeExplanation = new JButton();
		m_ptrImportModeExplanation.setText("File Format needed");
		m_ptrImportModeExplanation.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// Shows the header the active import expects, so the active import must have been
				// set by the combo box listener before this can be pressed.
				m_ptrController.getMainComponent().showInfoMessageBox(m_ptrController.getCurrentActiveImport().getNeededFileHeader());
			}
		});

		m_ptrSourceFileInput = new JTextField();
		m_ptrSourceFileInput.setMinimumSize(new Dimension(350, 22));
		m_ptrSourceFileInput.setMaximumSize(new Dimension(350, 22));
		// Re-checks on every key release so the start button follows the typed path without the
		// user pressing Enter.
		m_ptrSourceFileInput.addKeyListener(new KeyListener()
		{

			@Override
			public void keyTyped(KeyEvent e)
			{
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				checkSourceInput();
			}
		});

		m_ptrSourceFileLabel = new JLabel("Select file to import", SwingConstants.LEFT);
		m_ptrSourceFileChooserBtn = new JButton();
		// Empty means no file chosen yet, so the chooser opens in its default directory.
		m_strSourceFile = "";
		JPanel ptrFileChooserContent = new JPanel();
		// A 1x1 grid inside a 40x22 panel keeps the icon button small next to the path field.
		ptrFileChooserContent.setLayout(new GridLayout(1, 1));
		ptrFileChooserContent.setMinimumSize(new Dimension(40, 22));
		ptrFileChooserContent.setMaximumSize(new Dimension(40, 22));
		ptrFileChooserContent.add(m_ptrSourceFileChooserBtn);
		m_ptrSourceFileChooserBtn.setIcon(UIManager.getIcon("FileView.directoryIcon"));
		m_ptrSourceFileChooserBtn.setPreferredSize(new Dimension(20, 20));
		m_ptrSourceFileChooserBtn.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jBtnSelectSourceFileActionPerformed(evt);
			}
		});

		m_ptrImportFileBtn = new JButton("Import file");
		m_ptrImportFileBtn.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				importFile();
			}
		});

		m_ptrTableNameLabel = new JLabel("Select table name for geocoding:", SwingConstants.LEFT);
		m_ptrTableNameInput = new JTextField();
		m_ptrTableNameInput.setMinimumSize(new Dimension(350, 22));
		m_ptrTableNameInput.setMaximumSize(new Dimension(350, 22));
		// Enter and each key release both re-check, so the start button reacts to the table name
		// as it is typed.
		m_ptrTableNameInput.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				checkSourceInput();
			}
		});
		m_ptrTableNameInput.addKeyListener(new KeyListener()
		{

			@Override
			public void keyTyped(KeyEvent e)
			{
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				checkSourceInput();
			}
		});

		m_ptrGeocodeModeLabel = new JLabel();
		m_ptrGeocodeModeLabel.setText("Please select geocoding mode:");

		m_ptrGeocodeModeBox = new JComboBox();
		m_ptrGeocodeModeBox.setMinimumSize(new Dimension(40, 22));
		m_ptrGeocodeModeBox.setMaximumSize(new Dimension(800, 22));

		// Box indices follow getGeocodingModeList() order; the listener below relies on this to
		// map a selection back to a mode object.
		for(int i = 0; i < m_ptrController.getGeocodingModeList().size(); i++)
		{
			GeocodeFrameworkProcessMode ptrMode = m_ptrController
					.getGeocodingModeList().get(i);
			m_ptrGeocodeModeBox.addItem(ptrMode.getModeName());
		}
		// Selected before the listener is attached, so the listener, which uses m_ptrUrl, cannot
		// fire before m_ptrUrl exists; the active mode is therefore set explicitly next. Throws if
		// the mode list is empty.
		m_ptrGeocodeModeBox.setSelectedIndex(0);
		m_ptrController.setCurrentActiveGeocodingMode(m_ptrController
				.getGeocodingModeList().get(m_ptrGeocodeModeBox.getSelectedIndex()));
		m_ptrGeocodeModeBox.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// set current mode
				m_ptrController.setCurrentActiveGeocodingMode(m_ptrController
						.getGeocodingModeList().get(m_ptrGeocodeModeBox.getSelectedIndex()));
				// The URL field is reloaded from the newly chosen mode, so URL edits belong to the
				// mode object that was active when they were typed.
				m_ptrUrl.setText(m_ptrController.getCurrentActiveGeocodingMode().getUrl());
				checkGuiElementsForMode();
			}
		});

		m_ptrUrlLabel = new JLabel("Url:");

		m_ptrUrl = new JTextField();
		// Needs the active mode set above; otherwise getCurrentActiveGeocodingMode would have
		// nothing to read from.
		m_ptrUrl.setText(m_ptrController.getCurrentActiveGeocodingMode().getUrl());
		m_ptrUrl.setMinimumSize(new Dimension(40, 22));
		m_ptrUrl.setMaximumSize(new Dimension(800, 22));
		m_ptrUrl.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				m_ptrController.getCurrentActiveGeocodingMode().setUrl(m_ptrUrl.getText());
			}
		});
		// Each key release writes the text straight into the active mode, so a run started without
		// pressing Enter still uses the edited URL.
		m_ptrUrl.addKeyListener(new KeyListener()
		{

			@Override
			public void keyTyped(KeyEvent e)
			{
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				m_ptrController.getCurrentActiveGeocodingMode().setUrl(m_ptrUrl.getText());
			}
		});

		m_ptrNlpKeyLabel = new JLabel();
		m_ptrNlpKeyLabel.setText("Please enter Token/AppCode:");

		m_ptrNlpKey = new JPasswordField();
		m_ptrNlpKey.setMinimumSize(new Dimension(40, 22));
		m_ptrNlpKey.setMaximumSize(new Dimension(800, 22));
		// Pre-filled from the controller so a stored token is shown on open.
		m_ptrNlpKey.setText(m_ptrController.getToken());
		m_ptrNlpKey.addKeyListener(new KeyListener()
		{

			@Override
			public void keyTyped(KeyEvent e)
			{
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				// The token is copied into the controller on each key release, and the start
				// button is re-checked because it needs a non-empty token.
				m_ptrController.setToken(new String(m_ptrNlpKey.getPassword()));
				checkSourceInput();
			}
		});
		m_ptrNlpKey.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				m_ptrController.setToken(new String(m_ptrNlpKey.getPassword()));
				checkSourceInput();
			}
		});

		m_ptrNlpAppIdLabel = new JLabel();
		m_ptrNlpAppIdLabel.setText("Please enter NLP AppID if neccessary:");

		m_ptrNlpAppIdKey = new JPasswordField();
		m_ptrNlpAppIdKey.setMinimumSize(new Dimension(40, 22));
		m_ptrNlpAppIdKey.setMaximumSize(new Dimension(800, 22));
		// Pre-filled from the controller; checkSourceInput does not require this value, so it may
		// stay empty.
		m_ptrNlpAppIdKey.setText(m_ptrController.getAppIdToken());
		m_ptrNlpAppIdKey.addKeyListener(new KeyListener()
		{

			@Override
			public void keyTyped(KeyEvent e)
			{
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				m_ptrController.setAppIdToken(new String(m_ptrNlpAppIdKey.getPassword()));
				checkSourceInput();
			}
		});
		m_ptrNlpAppIdKey.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				m_ptrController.setAppIdToken(new String(m_ptrNlpAppIdKey.getPassword()));
				checkSourceInput();
			}
		});
		// Runs before the start button is created; this is harmless because
		// checkGuiElementsForMode touches only the credential and URL widgets.
		checkGuiElementsForMode();

		m_ptrStartCalculationBtn = new JButton();
		m_ptrStartCalculationBtn.setText(m_strCalculationBtnText);
		// Starts disabled until checkSourceInput sees a token plus a file path or table name.
		m_ptrStartCalculationBtn.setEnabled(false);
		m_ptrStartCalculationBtn.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// A null thread means no run is active, so the same button starts a run or,
				// labelled "Cancel", asks the running controller to stop.
				if (m_ptrCalculationThread == null)
				{
					// calculation not running -> start it
					if (m_ptrTableNameInput.getText() != null && m_ptrTableNameInput.getText().trim().length() > 0)
					{
						// set source table
						m_ptrController.setSourceTableName(m_ptrTableNameInput.getText());
						// start calculation
						m_ptrCalculationThread = new Thread(m_ptrController);
						m_ptrCalculationThread.start();
					}
					else
					{
						// The button can be enabled by a file path alone, for example file
						// "a.csv", empty table and token "x", so the table name is checked again
						// here.
						m_ptrController.getMainComponent().showInfoMessageBox("Please set table name first.");
					}
				}
				else
				{
					// calculation running -> abort it
					m_ptrController.setStop();
				}
			}
		});

		m_ptrStartExpBtn = new JButton();
		m_ptrStartExpBtn.setText("Start Exporting of the Result to POI XML");
		// Enabled only by setEndWorking, so exporting becomes possible once a geocoding run has
		// finished.
		m_ptrStartExpBtn.setEnabled(false);
		m_ptrStartExpBtn.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// Records are fetched first, then turned into POI XML, then into persistence
				// objects; the later calls depend on what the earlier ones load.
				m_ptrController.retrieveDatabaseRecords();
				m_ptrController.generatePoiXML();
				m_ptrController.convertToPersistanceObjects();
			}
		});

		// Horizontal layout is one left-aligned column with two inner rows: import mode box beside
		// its explanation button, and path field beside chooser and import button.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout
				.createSequentialGroup()
				.addContainerGap()
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(m_ptrPluginExplanationLabel)
								.addComponent(m_ptrImportModeLabel)
								.addGroup(
										layout.createSequentialGroup()
												.addGroup(
														layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addComponent(m_ptrImportModeBox))
												.addGroup(
														layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addComponent(m_ptrImportModeExplanation)))
								.addComponent(m_ptrSourceFileLabel)
								.addGroup(
										layout.createSequentialGroup()
												.addGroup(
														layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addComponent(m_ptrSourceFileInput)).addContainerGap()
												.addGroup(
														layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addComponent(ptrFileChooserContent))
												.addGroup(
														layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addComponent(m_ptrImportFileBtn)))
								.addComponent(m_ptrTableNameLabel).addComponent(m_ptrTableNameInput)
								.addComponent(m_ptrGeocodeModeLabel).addComponent(m_ptrGeocodeModeBox)
								.addComponent(m_ptrUrlLabel).addComponent(m_ptrUrl).addComponent(m_ptrNlpKeyLabel)
								.addComponent(m_ptrNlpKey, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
								.addComponent(m_ptrNlpAppIdLabel)
								.addComponent(m_ptrNlpAppIdKey, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
								.addComponent(m_ptrStartCalculationBtn, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
								.addComponent(m_ptrStartExpBtn, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE))
				.addContainerGap());

		// Vertical layout stacks the rows in the same order as the horizontal column, with the
		// paired widgets sharing a row.
		layout.setVerticalGroup(layout
				.createSequentialGroup()
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(
								m_ptrPluginExplanationLabel))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrImportModeLabel))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrImportModeBox)
								.addComponent(m_ptrImportModeExplanation))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrSourceFileLabel))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrSourceFileInput)
								.addComponent(ptrFileChooserContent).addComponent(m_ptrImportFileBtn))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrTableNameLabel))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrTableNameInput))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrGeocodeModeLabel))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrGeocodeModeBox))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrUrlLabel))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrUrl))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrNlpKeyLabel))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrNlpKey))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrNlpAppIdLabel))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrNlpAppIdKey))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(m_ptrStartCalculationBtn))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(m_ptrStartExpBtn))
				.addPreferredGap(ComponentPlacement.RELATED));
	}

	/**
	 * this method is called when the button to set the source file is pressed
	 * 
	 * @param evt
	 */
	private void jBtnSelectSourceFileActionPerformed(java.awt.event.ActionEvent evt)
	{
		// On cancel the chooser returns the previous path, so the field and controller only change
		// when a new file is approved.
		m_strSourceFile = getFileByFilechooser(m_strSourceFile, "Select source file");

		// Guards against an empty previous path coming back from a cancelled first dialog, which
		// would otherwise clear the field.
		if (m_strSourceFile != null && m_strSourceFile.length() > 0)
		{
			m_ptrSourceFileInput.setText(m_strSourceFile);
			m_ptrController.setImportFilePath(m_strSourceFile);
			checkSourceInput();
		}
	}

	/**
	 * Get the file path by the file choose dialog.
	 * @param strActualFile strDialogTitle
	 * @return path
	 */
	private String getFileByFilechooser(String strActualFile, String strDialogTitle)
	{
		// init
		final JFileChooser ptrFileChooser = new JFileChooser();
		ptrFileChooser.setDialogTitle(strDialogTitle);
		ptrFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		ptrFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// Checks the field rather than the parameter; the only caller passes that same field, so
		// both hold the same value.
		if (m_strSourceFile != null && m_strSourceFile.length() > 0)
		{
			// there is a source -> set it as current directory
			ptrFileChooser.setCurrentDirectory(new File(strActualFile));
		}

		// only a single file can be selected
		ptrFileChooser.setMultiSelectionEnabled(false);

		// Modal: blocks until the user approves or cancels.
		int userSelection = ptrFileChooser.showDialog(this, "Select");
		if (userSelection == JFileChooser.APPROVE_OPTION)
		{
			// user selected a file
			return ptrFileChooser.getSelectedFile().getAbsolutePath();
		}
		else
		{
			// cancel button pressed
			return strActualFile;
		}
	}

	/**
	 * enables the calculation button if a source file or table name and a token are given
	 */
	private void checkSourceInput()
	{
		// Enabled when (file path or table name is non-blank) and the token has at least one
		// character; the token is not trimmed, so a single space counts. Example: table "poi",
		// empty path, token "abc" gives enabled; the same with empty token gives disabled.
		if (((m_ptrSourceFileInput.getText() != null && m_ptrSourceFileInput.getText().trim().length() > 0) || (m_ptrTableNameInput
				.getText() != null && m_ptrTableNameInput.getText().trim().length() > 0))
				&& m_ptrNlpKey.getPassword() != null && m_ptrNlpKey.getPassword().length > 0)
		{
			// enable the calculation button
			m_ptrStartCalculationBtn.setEnabled(true);
		}
		else
		{
			// disable the calculation button
			m_ptrStartCalculationBtn.setEnabled(false);
		}
	}

	/**
	 * set the GUI for the geocoding mode
	 */
	public void setStartWorking()
	{
		// Set before checkGuiElementsForMode so that non-RDF modes lock the credential and URL
		// fields for the run.
		m_bGeocodingInProgress = true;
		// The start button stays enabled as the cancel control, which works because
		// m_ptrCalculationThread is still non-null.
		m_ptrStartCalculationBtn.setText("Cancel");
		m_ptrSourceFileLabel.setEnabled(false);
		m_ptrSourceFileChooserBtn.setEnabled(false);
		m_ptrSourceFileInput.setEnabled(false);
		m_ptrTableNameLabel.setEnabled(false);
		m_ptrTableNameInput.setEnabled(false);
		m_ptrImportModeLabel.setEnabled(false);
		m_ptrImportModeBox.setEnabled(false);
		m_ptrImportModeExplanation.setEnabled(false);
		m_ptrImportFileBtn.setEnabled(false);
		m_ptrGeocodeModeLabel.setEnabled(false);
		m_ptrGeocodeModeBox.setEnabled(false);
		checkGuiElementsForMode();
		m_ptrStartExpBtn.setEnabled(false);
	}

	/**
	 * set the GUI for the waiting mode
	 */
	public void setEndWorking()
	{
		m_bGeocodingInProgress = false;
		// Clearing the thread lets the next press of the start button begin a new run instead of
		// sending a stop.
		m_ptrCalculationThread = null;
		m_ptrStartCalculationBtn.setText(m_strCalculationBtnText);
		m_ptrSourceFileLabel.setEnabled(true);
		m_ptrSourceFileChooserBtn.setEnabled(true);
		m_ptrSourceFileInput.setEnabled(true);
		m_ptrTableNameLabel.setEnabled(true);
		m_ptrTableNameInput.setEnabled(true);
		m_ptrImportFileBtn.setEnabled(true);
		m_ptrImportModeLabel.setEnabled(true);
		m_ptrImportModeExplanation.setEnabled(true);
		m_ptrImportModeBox.setEnabled(true);
		m_ptrGeocodeModeLabel.setEnabled(true);
		m_ptrGeocodeModeBox.setEnabled(true);
		checkGuiElementsForMode();
		// Export is enabled after each run, whether it finished or was stopped.
		m_ptrStartExpBtn.setEnabled(true);
	}

	/**
	 * set the GUI disabled if the mode works on the db directly
	 */
	private void checkGuiElementsForMode()
	{
		// RDF mode disables the credential and URL fields whether or not a run is active; other
		// modes enable them only while no run is active.
		if (m_ptrController.getCurrentActiveGeocodingMode().getModeType() == GeocodeFrameworkProcessType.BATCH_GEOCODE_MODE_RDF)
		{
			// disable gui elements
			m_ptrNlpKeyLabel.setEnabled(false);
			m_ptrNlpKey.setEnabled(false);
			m_ptrNlpAppIdLabel.setEnabled(false);
			m_ptrNlpAppIdKey.setEnabled(false);
			m_ptrUrlLabel.setEnabled(false);
			m_ptrUrl.setEnabled(false);
		}
		else
		{
			m_ptrNlpKeyLabel.setEnabled(!m_bGeocodingInProgress);
			m_ptrNlpKey.setEnabled(!m_bGeocodingInProgress);
			m_ptrNlpAppIdLabel.setEnabled(!m_bGeocodingInProgress);
			m_ptrNlpAppIdKey.setEnabled(!m_bGeocodingInProgress);
			m_ptrUrlLabel.setEnabled(!m_bGeocodingInProgress);
			m_ptrUrl.setEnabled(!m_bGeocodingInProgress);
		}
	}

	/**
	 * Starts the import of the given file
	 */
	private void importFile()
	{
		// a path typed into the field replaces the one chosen before
		if (!m_ptrSourceFileInput.getText().equals(m_strSourceFile))
		{
			m_strSourceFile = m_ptrSourceFileInput.getText();
			// The controller needs the path before the import runs, because the active import
			// reads it from there.
			m_ptrController.setImportFilePath(m_strSourceFile);
		}
		try
		{
			// Only a true result copies the imported table name into the table field; the user
			// still has to start geocoding separately.
			if (m_ptrController.getCurrentActiveImport().importFile())
			{
				// import done, set table name
				m_ptrTableNameInput.setText(m_ptrController.getCurrentActiveImport().getImportedTableName());
			}
		}
		catch(Exception e)
		{
			// Any exception from the import is only logged, so the panel stays usable and the
			// table field keeps its previous text.
			m_ptrController.logWithTime("Error during import of file: " + e.getMessage());
		}
	}

}
