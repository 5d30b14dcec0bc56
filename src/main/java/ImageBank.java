import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the resources, images and localized strings used by the game.
 */
public final class ImageBank {

	/**
	 * The unique instance of the resource manager. Used to access the
	 * resources.
	 */
	private static ImageBank instance;

	/** Position in the open library stream, -2 when none is open. */
	private static int fullSize = -2;

	/**
	 * Offset to move through the resources file, regarding the hexadecimal
	 * resource number.
	 */
	private static int[] offsets;

	/**
	 * Holds the offset of each string in the language file.
	 */
	private static int[] stringOffsets;

	/** Stream used to read the language files. */
	private static DataInputStream stringStream;

	/**
	 * Name of the library file that is currently open.
	 */
	private static String fileName;

	/**
	 * Index of the next string in the open language stream, -2 when none.
	 */
	private static int ts = -2;

	/**
	 * Resource iterator.
	 */
	private static DataInputStream entry;

	/**
	 * Names read from the language files.
	 */
	private static String[] languageNames;

	/**
	 * String that stores the locale Codes's name.
	 */
	private static String[] localeCodes;

	/**
	 * The language that is currently selected.
	 */
	private static int language = 0;

	/**
	 * Constructor.
	 *
	 * Singleton method.
	 */
	private ImageBank() {
	}

	/**
	 * Creates the only instance of this class, reads the parameters and the
	 * library offsets and selects the stored language.
	 */
	public static final void init() {
		// Creates the instance.
		if (instance == null) {
			instance = new ImageBank();
		}
		try {
			// Load the parameters stored in the "p" resource.
			loadConfig();

			// Load the library
			fileName = "r0";
			// Library "r0" begins with a table of 68 ints. After reading it the stream sits at
			// byte 68 × 4 = 272, which fullSize records.
			InputStream is = instance.getClass().
					getResourceAsStream(fileName);
			entry = new DataInputStream(is);
			// Read the offset table.
			offsets = new int[68];
			for (int i = 0; i < offsets.length; ++i) {
				offsets[i] = entry.readInt();
			}
			fullSize = offsets.length*4;
			ts = -2;
			// Strings 0..185. getFormattedString relies on 185 being the last one.
			stringOffsets = new int[186];
			// Create the strings for the initial language.
			selectLocale(RenderState.getIntSlot(2));
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads a resource with the resource required.
	 *
	 * @param id Number of the resource required.
	 * @return The data of the resource.
	 */
	public static final byte[] readResource(int id) {
		byte data[] = null;

		try {
			if (id != -1) {
				// Bit 31 set means a separate file named by the low 15 bits (0x80000003 opens
				// "3"). Clear means library "r" plus bits 16-30, entry in the low 15 bits
				// (0x00010005 is entry 5 of "r1").
				int file = (id & 0x7fffffff) >> 16;
				DataInputStream dataInput;

				// The open stream can only move forward. It is reused when it is the same library
				// file and the target lies at or after the current position. Otherwise the file is
				// reopened.
				if (fullSize != -2 && offsets[id & 0x7fff] >= fullSize &&
						fileName.equals("r" + file) && (id & 0x80000000) == 0) {
					instance.entry.skipBytes(offsets[id & 0x7fff] - fullSize);
					dataInput = instance.entry;
				} else {
					if (entry != null) {
						entry.close();
						entry = null;
					}
					fileName = "r"+file;
					dataInput = openResource(id);
				}
				data = new byte[resourceSize(id)];
				dataInput.readFully(data);

				// save the stream
				if ((id & 0x80000000) == 0) {
					// Records the new position, so resources read in ascending order need no
					// reopening.
					fullSize = offsets[id & 0x7fff] + data.length;
					instance.entry = dataInput;
				} else {
					fullSize = -2;
					dataInput.close();
				}
			}
		} catch (Exception ex) {
		}
		return data;
	}

	/**
	 * Checks the type of the resource and opens it. It supports reading the
	 * entry of the string database properly.
	 *
	 * @param id Resource Number to be opened.
	 * @return The opened input stream.
	 */
	public static final DataInputStream openResource(int id) {
		DataInputStream dis = null;
		try {
			// Check if the file is internal o really from the library.
			if (id != -1) {
				String resourceName;

				// Check if its a single one or from the library.
				if ((id & 0x80000000) != 0) {
					resourceName = "" + (id&0x00007FFF);
				} else {
					resourceName = "r" + ((id&0x7fffffff)>>16);
				}

				InputStream is = instance.getClass().
						getResourceAsStream(resourceName);
				dis = new DataInputStream(is);

				// Prepare the iterator in the resource from the library.
				if ((id & 0x80000000) == 0) {
					dis.skipBytes(offsets[id & 0x7fff]);
				}
			}
		} catch (Exception e) {
		}

		fullSize = -2;
		return dis;
	}

	/**
	 * Creates an image from a resource.
	 *
	 * @param id Name of the resource.
	 * @return Image file.
	 */
	public static final Image loadImage(int id) {
		Image image = null;

		// Image's forced null when an error occurs.
		try {
			if (id != -1) {
				// Take the image from the library.
				byte[] data = readResource(id);
				image = Image.createImage(data, 0, data.length);
			}
		} catch (Exception ex) {
		}

		// Returns the created image, null if a problem occurs.
		return image;
	}

	/**
	 * Returns the size of a resource.
	 *
	 * @param id Resource name.
	 * @return Size of the resource required.
	 */
	public static final int resourceSize(int id) {
		int size = 0;
		// Check the type of resource to get its size.
		if (id != -1) {
			int iter = id & 0x00007FFF;

			// The resource is stored in the library.
			if ((id&0x80000000) == 0) {
				// Take the size of the asset reading the skip table.
				for (++iter; offsets[iter] < 0; ++iter) ;
				if (iter < 67 && offsets[iter] > offsets[id & 0x7fff]) {
					size = offsets[iter] - offsets[id & 0x7fff];
				} else {
					// Past the last entry, table slots 67 + file hold the end of that library
					// file.
					size = offsets[67 + ((id & 0x7fffffff)>>16)] -
							offsets[id & 0x7fff];
				}

			} else {
	            // it is a separate resource, the table holds its negated size.
	            size = -offsets[iter];
			}
		}
		return size;
	}

	/**
	 * Closes all the opened streams.
	 */
	public static final void closeStreams() {
		try {
			if (entry != null) {
				fullSize = -2;
				entry.close();
				entry = null;
			}

			if (stringStream != null) {
				ts = -2;
				stringStream.close();
				stringStream = null;
			}
		} catch (Exception ex) {
		}
	}

	public static final String[] loadLanguageNames() {
		if (languageNames == null) {
			// Read the list of languages.
			Vector langs = new Vector();
			Vector names = new Vector();
			try {
				// Reads l0, l1, ... until one is missing. Each file starts with its locale string,
				// then its name. The result is cached after the first call.
				for (int lang = 0; ; ++lang) {
					InputStream is = instance.getClass().
							getResourceAsStream("l" + lang);
					if (is == null) {
						break;
					}
					// Read the language's locale.
					if (stringStream != null) {
						stringStream.close();
					}
					stringStream = new DataInputStream(is);
					langs.addElement(stringStream.readUTF());

					// Read the language's name.
					String name = stringStream.readUTF();
					names.addElement(name);

					// Close all the opened streams.
					stringStream.close();
					stringStream = null;
				}
			}
			catch (IOException ex) {
			}

			// Store the languages' names.
			languageNames = new String[names.size()];
			for (int i = 0; i < languageNames.length; ++i) {
				languageNames[i] = (String)names.elementAt(i);
			}

			// Store the locale's code.
			localeCodes = new String[langs.size()];
			for (int i = 0; i < localeCodes.length; ++i) {
				localeCodes[i] = ((String)langs.elementAt(i)).substring(0, 2);
			}

			// Close any pending read task to prepare the strings.
			ts = -2;
		}

		return languageNames;
	}

	/**
	 * Compute the most similar locale inside the String database. It returns the
	 * index of the closest locale.
	 *
	 * @return The index that matches with the current locale in the device.
	 */
	public static final int findLocaleIndex() {
		int localeIndex = -1;
		try {
			int lang = 0;
			// Take the current locale.
			String locale = System.getProperty("microedition.locale");

			// Check which string file matches with the language.
			if (locale != null) {
				for (; ; ++lang) {
					// Check if there is a file for the next language.
					InputStream is = instance.getClass().
							getResourceAsStream("l" + lang);
					if (is == null) {
						break;
					}
					// Take the locale stored in the char table.
					if (stringStream != null) {
						stringStream.close();
					}
					stringStream = new DataInputStream(is);
					String localeFile = stringStream.readUTF();

					// Close the previous used file.
					stringStream.close();
					stringStream = null;

					// They must match to be the best locale.
					if (localeFile.substring(0, 2).equals(locale.substring(0, 2))) {
						localeIndex = lang;
						break;
					}
				}
			}

			// The string stream was reused, the next string read reopens it.
			ts = -2;
		}
		catch (Exception ex) {
		}
		return localeIndex;
	}

	/**
	 * Prepares the string reader. It loads the String table in memory, and
	 * stores the beginning of every string.
	 *
	 * @param index Index of the language file required.
	 */
	public static final void selectLocale(int index) {
		try {
			InputStream is = instance.getClass().getResourceAsStream("l" + index);
			if (is == null) {
				// A missing file leaves the current language and string offsets unchanged.
				return;
			}

			// Get access to the stored strings, closing the stream read before.
			if (stringStream != null) {
				stringStream.close();
			}
			stringStream = new DataInputStream(is);
			// Skip the header.
			stringStream.skipBytes(7);
			// Skip the next string.
			stringStream.readUTF();

			// Read the string location in the table of strings.
			for (int i = 0; i < stringOffsets.length; ++i) {
				stringOffsets[i] = stringStream.readInt();
			}
			// Close any pending String read task.
			ts = -2;
			language = index;
		}
		catch (Exception ex) {
		}
	}
	/**
	 * Exchange fields in a String message.
	 *
	 * @param data String that stores the information.
	 * @param s1 Substring that will be replaced.
	 * @param s2 Substring that will replace to the first one.
	 * @return The built String with the fields exchange.
	 */
	private static String replaceToken(String data, String s1, String s2) {
		int index;

		// Search the substring in the String.
		if ((index = data.indexOf(s1)) >= 0) {
			return data.substring(0, index) + s2 + data.substring(index + s1.
					length());
		}
		else {
			return data;
		}
	}

	/**
	 * Gets a String raw.
	 *
	 * @param id Name of the String required.
	 * @return The String.
	 */
	public static final synchronized String getString(int id) {
		return getFormattedString(id, null);
	}

	/**
	 * Gets a String and puts onto it a set of substrings.
	 *
	 * @param id Name of the String required.
	 * @param subStrings Substrings that will be inserted into the original.
	 * @return The built string, null otherwise.
	 */
	public static final synchronized String getFormattedString(int id,
			String[] subStrings) {
		String s = null;

		// The string must be loaded in memory to be readed.
		try {
			// Fastest way ... read only the string required. Skip the others.
			if (id != -1) {
				// ts is the index of the string right after the last one read. A forward request
				// skips the gap, for example 13 after 11 skips stringOffsets[13] -
				// stringOffsets[12]. Anything else reopens the file.
				if (ts != -2 && id >= ts) {
					stringStream.skipBytes(stringOffsets[id] - stringOffsets[ts]);
				} else {
					// Load all the file with strings to be read.
					if (stringStream != null) {
						stringStream.close();
						stringStream = null;
					}

					// Create the stream to read the text.
					InputStream is = instance.getClass().
							getResourceAsStream("l" + language);
					stringStream = new DataInputStream(is);

					// Skip until the line needed.
					stringStream.skipBytes(stringOffsets[id]);
				}

				// Read the UTF string
				s = stringStream.readUTF();
				// After string 185 nothing follows, so the next read reopens the file.
				ts = (id < 185) ? id + 1 : -2;

				if (subStrings != null) {
					// One substring replaces "%U". Several replace "%0U", "%1U", ..., first
					// occurrence of each only.
					if (subStrings.length == 1) {
						s = replaceToken(s, "%U", subStrings[0]);
					} else {
						for (int i = 0; i < subStrings.length; i++) {
							s = replaceToken(s, "%" + i + "U", subStrings[i]);
						}
					}
				}
			}
		} catch (Exception ex) {
		}

		return s;
	}

	/**
	 * Returns the two-letter locale codes of the available languages.
	 *
	 * @return The locale codes.
	 */
	public static final String[] getLocaleCodes() {
		// Needs to take all the map list to retrieve all the languages.
		if (localeCodes == null) {
			loadLanguageNames();
		}
		return localeCodes;
	}

	/**
	 * Reads the parameters stored in the "p" resource.
	 */
	private static void loadConfig() {
		InputStream is = instance.getClass().getResourceAsStream("p");
		if (is != null) {
			DataInputStream dis = new DataInputStream(is);
			try {
				for (;;) {
					// Read the next parameter.
					byte id = dis.readByte();
					// Records are an id byte followed by its value until end of file. An unknown
					// id reads no value, so its next byte is taken as the next id.
					switch (id) {
						case 1: {
							RenderState.lastText = dis.readUTF();
							RenderState.putObject(1, RenderState.lastText);
							break;
						}

						case 2: {
							RenderState.otherText = dis.readUTF();
							RenderState.putObject(2, RenderState.otherText);
							break;
						}

						case 3: {
							RenderState.musicOn = dis.readBoolean();
							RenderState.putObject(3, new Boolean(RenderState.musicOn));
							break;
						}

						case 4: {
							RenderState.extraText = dis.readUTF();
							RenderState.putObject(4, RenderState.extraText);
							break;
						}

						case 5: {
							RenderState.firstName2 = dis.readUTF();
							RenderState.putObject(5, RenderState.firstName2);
							break;
						}

						case 6: {
							RenderState.sfxOn = dis.readBoolean();
							RenderState.putObject(6, new Boolean(RenderState.sfxOn));
							break;
						}

						case 7: {
							RenderState.userLanguage = dis.readUTF();
							RenderState.putObject(7, RenderState.userLanguage);
							break;
						}

						case 8: {
							RenderState.extraText2 = dis.readUTF();
							RenderState.putObject(8, RenderState.extraText2);
							break;
						}

						case 9: {
							RenderState.putObject(9, dis.readUTF());
							break;
						}
					}
				}
			}
			catch (EOFException eofex) {
			}
			catch (IOException iOException) {
			}
			try {
				dis.close();
			}
			catch (IOException iOException1) {
			}
		}
	}
} // Class ImageBank
