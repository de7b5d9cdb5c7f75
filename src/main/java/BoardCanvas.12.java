import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class BoardCanvas extends GameCanvas {
    static Graphics graphics;

    static BoardCanvas instance;
	static int screenWidth;
   	static int screenHeight;
	
	static Image[] images;
	static String[] labels = new String[176];

	private static int[][] bitCounts;

    private static Image iconLeft;
    private static Image iconMid;
    private static Image iconRight;
    private static Image frameImage;
	static int progress;
	
	private static boolean soundEnabled;
	private static Player bgmPlayer;
	private static String[] menuLabels;
	private static Object[] menuPayloads;
	private static String lastMessage = "";
	
	private static int musicVolume;
	private static int sfxVolume; 

	private static int currentSound;
	
    private static int activePlayerId;
	
    private static boolean looping;
	
	private static VolumeControl volumeControl;
	


	static final boolean[] flagTable = new boolean["hijkl\u00a5m\u00a6\u00a7\u00a8nopqrstuvwxy".length()];

	
	static final long[] longBuffer4;
	static final long[] colMasks;
	static final int[] counters;
	static final boolean[] boolTable13;

	private static int sceneIndex;
    private static long animSeed;
	private static Random random;
	
	

    private static String label;
    static boolean paused;
    private static int hitCount2;
    private static int keysPressed;
	
	static private Font[] fonts;
	static private int fontCount;
	static private String[] labels2;
	static private String[] hints;
	
	static private int[] values;
	static private int[] charHeights;
	static private int[] fontColors;
	static private boolean[] enabled;
    private static int actionBindings[];
    private static int bitmapFontCount;
    static int margin2;
    private static int barHeight;
    private static String[] actionNames;
    private static int[] actionSlots;
    private static byte[] byteBufferA;
    private static short[] recordOffsets;
	static boolean active;
	
	
	static final int[] counters2;
	static final int[] buffer;
	
	private static boolean ready;
	private static int[] crcTable;
	private static int barWidth;
	private static int barOffset;
	private static int hintHeight;
	private static int hintOffset;
	private static long flowSeed;
	
	private static int[] shifts;
	private static int[] bitOffsets;
	private static int[] dirBits;
	private static int[] workTable = new int[128];
	
	static int firstLimit;
	static int secondLimit;
	static int thirdLimit;
	static final int[] counts = new int[4];
		
	static long elapsedTime = 0;
	static long bitMask;
    private static int ageLimit;

    private static int logoX;
    private static int logoY;
    private static int menuX;
    private static int bannerY;
    private static int barDivisor;
    private static Image splashImage;
    private static final String[] helpLines;
	
    public static void playSound(int index, int count) {
        controlSound(index, count, 0);
    }
    public static void controlSound(int index, int mode, int arg) {
        switch (mode) {
            case 0:
                if (!soundEnabled || index < 0 || index >= menuPayloads.length) {
                    break;
                }
                try {
                    char spanId = "".charAt(index);
                    if (spanId == -1) {
                        currentSound = index;
                        return;
                    }
                    controlSound(-1, 1, 0);
                    looping = (arg & 1) != 0;
                    InputStream stream = null;
                    if (menuPayloads[index] == null) {
                        bgmPlayer = Manager.createPlayer(menuLabels[index]);
                    } else {
                        stream = new ByteArrayInputStream((byte[]) menuPayloads[index]);
                        bgmPlayer = Manager.createPlayer(stream, helpLines[spanId]);
                    }
                    if (bgmPlayer != null) {
                        bgmPlayer.realize();
                        bgmPlayer.prefetch();
                        volumeControl = (VolumeControl) ((Controllable) bgmPlayer).getControl("VolumeControl");
                        if (volumeControl != null) {
                            volumeControl.setLevel(45);
                        }
                        if (looping) {
                            bgmPlayer.setLoopCount(-1);
                        } else {
                            bgmPlayer.setLoopCount(1);
                        }
                        bgmPlayer.start();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                    currentSound = index;
                } catch (Exception e) {
                }
                break;
            case 1:
                currentSound = -1;
            case 2:
                try {
                    if (bgmPlayer != null) {
                        bgmPlayer.stop();
                        bgmPlayer.deallocate();
                        bgmPlayer.close();
                        bgmPlayer = null;
                    }
                    if (looping) {
                        activePlayerId = currentSound;
                    }
                    currentSound = -1;
                } catch (Exception e) {
                }
                break;
            case 3:
                if (!soundEnabled) {
                    controlSound(-1, 1, 0);
                } else if (activePlayerId != -1) {
                    if (looping) {
                        controlSound(activePlayerId, 0, 1);
                    }
                    activePlayerId = -1;
                }
                break;
        }
    }
	private static void loadSoundTable(int arg0, boolean arg1) {
		DataInputStream var_dis;
		try {
			var_dis = new DataInputStream(lastMessage.getClass().getResourceAsStream(lastMessage));
			int var_count = var_dis.readUnsignedByte();
			var_dis.readUnsignedShort();
			for (int var_i = 0; var_i < var_count; var_i++) {
				var_dis.readInt(); 
				int[] var_indices = new int[var_dis.readUnsignedByte()];
				int var_flag = var_dis.readUnsignedByte();
				int var_skip = var_dis.readUnsignedByte();
				for (int var_j = 0; var_j < var_indices.length; var_j++) {
					var_indices[var_j] = var_dis.readUnsignedByte();
					var_dis.skip(var_skip);
				}
				
				byte[] var_buffer = null;
				if (var_flag == 2) {
					// entry is given by name, not by data
					String var_name = var_dis.readUTF();
					for (int var_j = 0; var_j < var_indices.length; ++var_j) {
						menuLabels[var_indices[var_j]] = var_name;
					}
				} 
				else {
					int var_bufferSize = var_dis.readUnsignedShort(); 
          			var_buffer = new byte[var_bufferSize];
					readFully(var_dis, var_buffer, 0, var_bufferSize);
				}

				for (int var_j = 0; var_j < var_indices.length; ++var_j)
          			menuPayloads[var_indices[var_j]] = var_buffer;
			}
			var_dis.close();
		} catch (Exception var_e) {
		} 
	}
  
    private static void drawColorBar(Graphics graphics, int x, int y, int size,
            int flag, int r1, int g1, int b1, int r2, int g2, int b2,
            boolean mode) {
        int steps = size;
        int stepR = 10000 * (r2 - r1) / steps;
        int stepG = 10000 * (g2 - g1) / steps;
        int stepB = 10000 * (b2 - b1) / steps;
        int curR = r1 * 10000;
        int curG = g1 * 10000;
        int curB = b1 * 10000;
        for (int i = 0; i < steps; ++i) {
            graphics.setColor(curR / 10000, curG / 10000, curB / 10000);
            graphics.drawLine(x + i, y, x + i, y + 7);
            curR += stepR;
            curG += stepG;
            curB += stepB;
        }
    }

	static void begin(boolean arg0, int arg1, int arg2) {
		ready = true;
		musicVolume = 2;
		sfxVolume = -1;
		updateClipSize();
	}

    private static int keyMask(int key) {
        int mask = 0;
        for (int i = 0; i < "".length(); ++i) {
            if ((char) key == "".charAt(i)) {
                return mask;
            }
        }
        switch (key) {
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                mask |= 1 << key - 48;
                break;
            case 42:
                mask |= 4096 >> 2;
                break;
            case 35:
                mask |= 8192 >> 2;
                break;
        }
        boolean isVendorKey = false;
        for (int i = 0; i < "\ufffa\ufff9123456789".length(); ++i) {
            if (key == (short) "\ufffa\ufff9123456789".charAt(i)) {
                mask |= 1 << "".charAt(i);
                isVendorKey = true;
            }
        }
        for (int i = 0; i < "".length(); ++i) {
            if (key == "".charAt(i)) {
                break;
            }
        }
        int gameAction = 0;
        if (instance != null) {
            try {
                gameAction = ((Canvas) instance).getGameAction(key);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (!isVendorKey) {
            switch (gameAction) {
            default:
            	break;
            case 8: // FIRE
                mask |= 0x10000;
                break;
            case 1: // UP
                mask |= 0x4000;
                break;
            case 6: // DOWN
                mask |= 0x8000;
                break;
            case 5: // RIGHT
                mask |= 0x2000;
                break;
            case 2: // LEFT
                mask |= 0x1000;
                break;
            }
        }
        // drop soft-key bits whose slot has no bound action
        if ((mask & 4194304) != 0 && actionBindings[0] < 0) {
            mask = mask & ~4194304;
        }
        if ((mask & 8388608) != 0 && actionBindings[1] < 0) {
            mask = mask & ~8388608;
        }
        return mask;
    }
	
	static int takePendingHits() {
		int var_hits = keysPressed;
		keysPressed = 0;
		return var_hits;
	}
	
	
	static int getHitCount() {
		return hitCount2;
	}
	
	
	static void setActions(int[] actions, int[] slots) {
        if (actionNames == null || actionNames.length != actions.length) {
            actionNames = new String[actions.length];
        }
        actionSlots = slots;
        for (int i = 0; i < actions.length; ++i) {
            actionNames[i] = labels[actions[i]];
        }
        System.arraycopy(slots, 0, actionSlots, 0, actionSlots.length);
    }
    
    static void clearActionBindings() {
        for (int i = 0; i < 2; ++i) {
            actionBindings[i] = -1;
        }
    }
    
    static void bindAction(int id) {
        actionBindings[actionSlots[id]] = id;
    }
    
    private static int getSelectedIndex() {
        if (!ready) {
            return 0;
        }
        return sceneIndex;
    }
    
    static boolean isActionBound(int arg0, int arg1) {
        if (actionBindings[arg0] == arg1) {
            return true;
        }
        return false;
    }


    public static void loadResources(){
        try {
            iconLeft = Image.createImage("/l.png");
            iconMid = Image.createImage("/l1.png");
            iconRight = Image.createImage("/l2.png");
            frameImage = Image.createImage("/l3.png");
            splashImage = Image.createImage("/w.png");
        }catch (Exception e){

        }
		
		
		// load font
		try {
			Runtime.getRuntime().gc();
			InputStream var_is = "".getClass().getResourceAsStream("");
			DataInputStream var_dis = new DataInputStream(var_is);
			
			bitmapFontCount = var_dis.readByte() & 0xff;
			if (bitmapFontCount > 0) {
				labels2 = new String[bitmapFontCount];
				hints = new String[bitmapFontCount];
				charHeights = new int [bitmapFontCount];
				enabled = new boolean[bitmapFontCount];
				values = new int[bitmapFontCount];
			 
				for (int var_i = 0; var_i < bitmapFontCount; var_i++) {
					values[var_i] = var_dis.readShort() & 0xffff;
					charHeights[var_i] = var_dis.readByte() & 0xff;
					enabled[var_i] = (var_dis.readByte() & 0xff) != 0;
					labels2[var_i] = var_dis.readUTF();
					hints[var_i] = var_dis.readUTF();
			 	}
			}
		
		// load system fonts: size, style and face flags, then a colour
			fontCount = var_dis.readByte() & 0xff;
			if (fontCount > 0) {
				fonts = new Font[fontCount];
				fontColors = new int[fontCount];
				for (int var_i = 0, var_i2 = 0, var_size = 0, var_style = 0, var_face = 0, var_bitmask = 0; var_i < fontCount; var_i++, var_size = var_style = var_face = var_bitmask = 0) {
					for (var_bitmask = var_dis.readByte(), var_i2 = 0; var_i2 < shifts.length; var_i2++) { 
						if ((var_bitmask & (1 << var_i2)) != 0) {
							var_size = shifts[var_i2];
							break;
					 	}
					}
					
					for (var_bitmask = var_dis.readByte(), var_i2 = 0; var_i2 < bitOffsets.length; var_i2++) {
						if ((var_bitmask & (1 << var_i2)) != 0) {
							var_style |= bitOffsets[var_i2];
						}
					}
					
					for (var_bitmask = var_dis.readByte(), var_i2 = 0; var_i2 < dirBits.length; var_i2++) {
						if ((var_bitmask & (1 << var_i2)) != 0) {
							var_face = dirBits[var_i2];
							break;
						}
					}

					fontColors[var_i] = var_dis.readInt();
					fonts[var_i] = Font.getFont(var_face, var_style, var_size);
				}
			}
		
			var_dis.close();
			Runtime.getRuntime().gc();
    	} catch (Exception var_e) {
    	}

    	loadSoundTable(1, true);
		loadRecordOffsets();
		loadImages(0, true);
		
		sceneIndex = fontHeight(2);
		
        updateClipSize();

        logoX = getImageWidth(171);
        getImageWidth(171);
        logoY = getImageHeight(171) / 5;

        menuX = 1;
        getImageHeight(160);
        getImageWidth(160);
        hintOffset = getImageHeight(111) / 5;
        hintHeight = hintOffset >> 1;
        margin2 = getImageWidth(6);

        int frameH = getImageHeight(75) / 36;
        ageLimit = (frameH << 1) - 2;
        bannerY = ageLimit / 2;

        barWidth = fontHeight(1);
        barHeight = getImageWidth(20) / barDivisor;
        barOffset = getImageHeight(20) / 4;
	}

    private static void reportProgress(int i) {
        if (progress < 0 && i >= 0) {
            flowSeed = System.currentTimeMillis();
        }
        if (i >= 0 && !paused) {
            progress = i;
            long var_now = System.currentTimeMillis();
            // stretch loading to at least 5 seconds in total
            long var_PauseTime = (progress * 5000) / 100 - (var_now - flowSeed);
            if (var_PauseTime > 0) {
                try {
                    Thread.sleep(var_PauseTime);
                } catch (Exception var_e) {
                }
            }
            if (var_now - animSeed > 100) {
                ((Canvas) instance).repaint();
                ((Canvas) instance).serviceRepaints();
                animSeed = var_now;
            }
        }
        if (i < 0) {
            progress = 100;
            ((Canvas) instance).repaint();
            ((Canvas) instance).serviceRepaints();
            progress = i;
            iconLeft = null;
            iconMid = null;
            iconRight = null;
            frameImage = null;
        }
    }


    public static boolean saveRecord(String name, byte[] data, int offset, int size) {
        RecordStore var_rs = null;
        boolean var_bRet = false;
		// delete record
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception var_e) {
		}
		
        try {
        	
			// put "new record" into rs
			var_rs = RecordStore.openRecordStore(name, true);
			var_rs.addRecord(data, 0, size);
            // close rs
			var_rs.closeRecordStore();
			
			var_bRet = true;
        } catch (Exception var_e) {
			var_bRet = false;
        }
		
		return var_bRet;
    }

    public static boolean deleteRecord(String name) {
    	boolean var_bRet = false;
        
		try {
			RecordStore.deleteRecordStore(name);
			var_bRet = true;
		} catch (Exception var_e) {
		}
		
		return var_bRet;
    }

    public static byte[] loadRecord(String name) {
        RecordStore var_rs = null;
		byte[] var_data = null;

		try {
			var_rs = RecordStore.openRecordStore(name, false);
            // get record
			var_data = var_rs.getRecord(1);
            
			var_rs.closeRecordStore();
		} catch (Exception var_e) {
		}
		return var_data;
    }

    private static boolean recordExists(String name) {
        RecordStore var_rs = null;
        try {
			var_rs = RecordStore.openRecordStore(name, false);
            var_rs.closeRecordStore();
            return true;
        } catch (Exception var_e) {
        }
        return false;
    }

/**
 * Reads a fixed length of data, looping over several reads until the wanted length is filled or the stream ends.
 * @param stream   data input stream
 * @param buffer   buffer to store the data; its length must be at least the length to read
 * @param offset   data starting offset
 * @param length   the length of data to read
 * @return   the number of bytes actually read, or -1 if none
 */
    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        int var_nReadCount = 0;
        
        int var_nCount = 0;
        try {
			if (stream != null && buffer != null) {
		    	if (length <= buffer.length) {
					var_nCount  = 0;
					while (var_nCount  < length) {
		            	var_nReadCount = stream.read(buffer, offset + var_nCount, length - var_nCount);
		                if (var_nReadCount <= 0) {
		                    break;
		                }
		                var_nCount += var_nReadCount;
					}
				}
            }
        } catch (Exception var_e) {
        }

        return var_nCount > 0 ? var_nCount : -1;
    }
	
	
	
    static int nextRandom(int index) {
        int var_rand = (int) random.nextInt() & 0x7fffffff;
        return var_rand % index;
    }

    private static void loadImages(int arg0, boolean arg1) {
        InputStream var_is = label.getClass().getResourceAsStream(label);
        DataInputStream var_dis = new DataInputStream(var_is);
        int var_imgSize = 0;
        
        try {
        	byte[] var_imgData = new byte[0x2b3c];
            int var_rawSize = 0;

        	for (int var_i = 0; var_i < 184; var_i++) {
				var_dis.readInt();
            	var_rawSize = var_dis.readUnsignedShort();
            	if (var_rawSize != 0) {
					var_dis.readInt();
               	 var_imgSize = var_rawSize;
                readFully(var_dis, var_imgData, 0, var_rawSize);
				}
				
            	if (images[var_i] == null) {
                	loadImage(var_i, var_imgData, 0, var_imgSize);
                	reportProgress(var_i * 0x64 / 184);
            	}
       		 }
			
			var_dis.close();
        } catch (Exception var_e) {
        }
        reportProgress(-1);
    }

    private static void loadRecordOffsets() {
        InputStream var_is = label.getClass().getResourceAsStream("");
        int var_size = 0;
        byteBufferA = new byte[0x566];
        readFully(var_is, byteBufferA, 0, byteBufferA.length);

        short var_totalCount = byteBufferA[0];
        short var_offset = 1;

        recordOffsets = new short[var_totalCount];

        // each record: one count byte followed by count entries of 6 bytes
        for (int var_i = 0; var_i < var_totalCount; ++var_i) {
            var_size = byteBufferA[var_offset];
            recordOffsets[var_i] = var_offset;
            var_offset = (short) (var_offset + 1 + 6 * var_size);
        }
    }
	
	
	public static final int readIntBE(byte[] buffer, int offset, int length) {
        int value = 0;
		for (int shift = (length - 1) << 3, byte_id = 0; byte_id < length; byte_id++)
    		value |= (buffer[offset + byte_id] & 0xFF) << shift - (byte_id << 3);
    	return value;
	}
	
	public static void writeIntBE(byte[] buffer, int value, int offset, int length) {
		for (int shift = (length - 1) << 3, byte_id = 0; byte_id < length; byte_id++)
    		buffer[offset+byte_id] = (byte)(value >> shift - (byte_id << 3));
	}

	
	public static final long readLongBE(byte[] buffer, int offset, int length) {
        long value = 0L;
	        for (int shift = (length - 1) << 3, byte_id = 0; byte_id < length; byte_id++)
    		value |= (buffer[offset+byte_id] & 0xFFL) << shift - (byte_id << 3);
        return value;
	}
	
	public static void writeLongBE(byte[] buffer, long value, int offset, int length) {
		for (int byte_id = 0; byte_id < 8; byte_id++)
			buffer[offset+byte_id] = (byte)(value >> (8 - 1) * 8 - (byte_id << 3) & 0xFFL);
	}
	

	public static char readCharLE(byte[] buffer, int offset) {
		return (char)((buffer[offset] & 0xFF) + (buffer[offset+1] << 8));
	}
	
	
	public static void writeCharLE(byte[] buffer, char ch, int offset) {
		buffer[offset] = (byte)ch;
	    buffer[offset+1] = (byte)(ch >> 8);
	}
	
	
	private static int crc32(byte[] buffer, int offset, int length) {
		if (crcTable == null) {
      		crcTable = new int[256];
			for (int n = 0; n <= (256-1); n++) {
				int c = n;
					for (int k = 8; k > 0; k--) {
						if ((c & 1) == 1)  {
							c = 0xedb88320 ^ (c >>> 1); 
						} else { 
							c = c >>> 1; 
						}
					}
				crcTable[n] = c;
			}
		}

		int crc = 0xFFFFFFFF;
		int byte_id = offset;
		while (length-- != 0)
			crc = crcTable[(crc ^ buffer[byte_id++]) & 0xFF] ^ (crc >>> 8);
		return crc ^ (0xFFFFFFFF);
	}
	
	private static int bitCount(int value) {
		int coun = 0; 
		if (value < 0) { 
			coun++; 
			value &= 0x7FFFFFFF; 
		}
		while (value != 0) {
			coun++;
			value &= value - 1;
		}
		return coun;
    	}
	
	static int findBitFrom(long arg0, int arg1) { // index of the lowest set bit at or above arg1, or -1
        arg0 >>= arg1;
        int var_offset = 0;
        while (arg0 != 0) {
            if ((arg0 & 1) == 1) {
                return arg1 + var_offset;
            }
            arg0 >>= 1;
            var_offset++;
        }
        return -1;
    }
	
    static int highestSetBit(long value) {
        if (value == 0) {
        	return -1;
        }
        value |= (value >> 1);
        value |= (value >> 2);
        value |= (value >> 4);
        value |= (value >> 8);
        value |= (value >> 16);
        value |= (value >> 32);
        return bitCountLong(value >> 1);
    }
	
    static int bitCountLong(long value) {
        value -= ((value >>> 1) & 0x5555555555555555L);
        value = (value & 0x3333333333333333L) + ((value >>> 2) & 0x3333333333333333L);
        value = (value + (value >>> 4)) & 0x0f0f0f0f0f0f0f0fL;
        value = (value * 0x0101010101010101L);
        return (int) (value >>> 56);
    }
	
	static {
		
		instance = null;
		
		images = new Image[184];
		bitCounts = new int[12][64];
		paused = false;
		label = "";
		actionBindings = new int[2];
		shifts = new int[]{8, 0, 16};
		bitOffsets = new int[]{0, 1, 2, 4};
		dirBits = new int[]{0, 32, 64};
		counters2 = new int[12];
		buffer = new int[12];
		active = true;
		bitMask = 0;
		barDivisor = 11;
		splashImage = null;
		
		longBuffer4 = new long[BUFFER_SIZE];
		colMasks = new long[13];
		counters = new int[13];
		boolTable13 = new boolean[13];
		
		soundEnabled = true;
		bgmPlayer = null;
		
		menuLabels = new String[25]; 
		menuPayloads = new Object[25];
		
		musicVolume = 1;
		sfxVolume = 0;

		
		currentSound = -1;
		
		activePlayerId = -1;
		

		hitCount2 = 0;
		keysPressed = 0;
		
		
		helpLines = new String[] {
			"audio/midi", 
			"",
			"",
			"audio/amr",
			"audio/wav"
		};

	}
}
