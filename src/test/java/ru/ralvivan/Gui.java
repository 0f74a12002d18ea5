package ru.ralvivan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicFileChooserUI;

/** Drives the program's windows from a test thread as a user would. */
final class Gui {

	static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	static void disposeAll() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	/** Waits up to ten seconds for a showing window of the type that meets the condition. */
	static <T extends Window> T window(Class<T> type, Predicate<T> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows())
				if (type.isInstance(window) && window.isShowing() && condition.test(type.cast(window)))
					return type.cast(window);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " appeared");
	}

	/** The showing windows once the event thread has finished what it was doing. */
	static List<Window> showing() throws Exception {
		onEdt(() -> { });
		List<Window> result = new ArrayList<>();
		for (Window window : Window.getWindows())
			if (window.isShowing())
				result.add(window);
		return result;
	}

	static JOptionPane message() throws Exception {
		return find(window(JDialog.class, d -> find(d, JOptionPane.class) != null), JOptionPane.class);
	}

	/** Reads the text of the next message box and closes it with the answer. */
	static String answer(int value) throws Exception {
		JOptionPane pane = message();
		onEdt(() -> pane.setValue(value));
		return String.valueOf(pane.getMessage());
	}

	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child))
				result.add(type.cast(child));
			if (child instanceof Container)
				result.addAll(all((Container) child, type));
		}
		return result;
	}

	static <T extends Component> T find(Container root, Class<T> type) {
		List<T> found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Clicks the button with the text; the click runs later on the event thread. */
	static void click(Container root, String text) {
		for (AbstractButton button : all(root, AbstractButton.class))
			if (text.equals(button.getText())) {
				SwingUtilities.invokeLater(button::doClick);
				return;
			}
		throw new AssertionError("no button " + text);
	}

	/** Presses "Указать" of the step and picks the file in its chooser. */
	static void choose(JSelectedFilePanel step, File file) throws Exception {
		SwingUtilities.invokeLater(step.ellipsisButton::doClick);
		window(JDialog.class, d -> step.fileChooser.isShowing());
		onEdt(() -> {
			step.fileChooser.setSelectedFile(file);
			step.fileChooser.approveSelection();
		});
		showing();
	}

	/** The save dialog's chooser, as it is shown. */
	static JFileChooser saveChooser() throws Exception {
		return find(window(JDialog.class, d -> find(d, JFileChooser.class) != null), JFileChooser.class);
	}

	/** Presses the chooser's save button with the name it shows. */
	static void save(JFileChooser chooser) throws Exception {
		onEdt(() -> ((BasicFileChooserUI) chooser.getUI()).getApproveSelectionAction().actionPerformed(null));
	}
}
