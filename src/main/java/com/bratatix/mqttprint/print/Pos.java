/*
 * Builds printer command byte sequences and passes them to one replaceable IO object. The command
 * methods put a fixed prefix of control bytes (starting with 0x1B, 0x1D, 0x1C or 0x12) before
 * their parameters, which are cut down to bytes. They then hand the array to Write, which reports
 * success only when the IO accepted every byte. The constants list the values the parameters
 * expect for alignment, encodings, fonts, underline, barcodes and QR error correction. Images go
 * through ImageProcessing, which converts them to gray, thresholds them and compresses them into
 * command bytes before they are written.
 */
package com.bratatix.mqttprint.print;

import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;

public class Pos {
	// 对齐方式: LEFT居左对齐 HCENTER水平居中 RIGHT居右对齐
	public static final int ALIGNMENT_LEFT = 0;
	public static final int ALIGNMENT_HCENTER = 1;
	public static final int ALIGNMENT_RIGHT = 2;
	
	// 多字节模式编码格式: GBK简体中文 UTF8国际语言 BIG5繁体中文 SHIFTJIS日文 EUCKR韩文
	public static final int TEXT_MULTIBYTEMODE_ENCODING_GBK = 0;
	public static final int TEXT_MULTIBYTEMODE_ENCODING_UTF8 = 1;
	public static final int TEXT_MULTIBYTEMODE_ENCODING_BIG5 = 3;
	public static final int TEXT_MULTIBYTEMODE_ENCODING_SHIFTJIS = 4;
	public static final int TEXT_MULTIBYTEMODE_ENCODING_EUCKR = 5;	
	
	// 字母的字体类型：标准/小I/大I/小II/大II
	public static final int ASCIITEXTFONTTYPE_A = 0;
	public static final int ASCIITEXTFONTTYPE_B = 1;
	public static final int ASCIITEXTFONTTYPE_C = 2;
	public static final int ASCIITEXTFONTTYPE_D = 3;
	public static final int ASCIITEXTFONTTYPE_E = 4;
	
	// 下划线: NONE没有下划线 ONE1点高度 TWO2点高度
	public static final int TEXTUNDERLINE_NONE = 0;
	public static final int TEXTUNDERLINE_ONE = 1;
	public static final int TEXTUNDERLINE_TWO = 2;	
	
	// 可读文字字体类型：标准 / 小
	public static final int BARCODE_READABLETEXTFONTTYPE_STANDARD = 0;
	public static final int BARCODE_READABLETEXTFONTTYPE_SMALL = 1;
	// 可读文字打印位置: 不打印 / 条码上方 / 条码下方 / 条码上下方均打印
	public static final int BARCODE_READABLETEXTPOSITION_NONE = 0;
	public static final int BARCODE_READABLETEXTPOSITION_ABOVE_BARCODE = 1;
	public static final int BARCODE_READABLETEXTPOSITION_BELOW_BARCODE = 2;
	public static final int BARCODE_READABLETEXTPOSITION_BELOW_AND_ABOVE_BARCODE = 3;		
	// 条码类型
	public static final int BARCODE_TYPE_UPCA = 65;
	public static final int BARCODE_TYPE_UPCE = 66;
	public static final int BARCODE_TYPE_EAN13 = 67;
	public static final int BARCODE_TYPE_EAN8 = 68;
	public static final int BARCODE_TYPE_CODE39 = 69;
	public static final int BARCODE_TYPE_ITF = 70;
	public static final int BARCODE_TYPE_CODEBAR = 71;
	public static final int BARCODE_TYPE_CODE93 = 72;
	public static final int BARCODE_TYPE_CODE128 = 73;
	
	// 二维码纠错等级
	public static final int QRCODE_ECC_L = 1;
	public static final int QRCODE_ECC_M = 2;
	public static final int QRCODE_ECC_Q = 3;
	public static final int QRCODE_ECC_H = 4;	

	/**
	 * Starts as a plain IO. SetPrintIO ignores null, so this field is never null.
	 */
	private IO mPrintIO = new IO();
	
	public void SetPrintIO(IO io) {
		if (null != io) {
			mPrintIO = io;
		}
	}
	
	public IO GetPrintIO() {
		return mPrintIO;
	}
	
	/**
	 * A partial write returns false. An empty buffer returns true, since zero bytes written equals
	 * zero requested.
	 */
	public boolean Write(final byte[] buffer) {
		return mPrintIO.Write(buffer) == buffer.length;
	}
	
	//弹钱箱命令
	public boolean KickOutDrawer(int nDrawerIndex, int nHighLevelTime,int nLowLevelTime) {
		// Each int argument keeps only its low 8 bits when cast to byte.
		byte[] data = new byte[] { 0x1b, 0x70, (byte)nDrawerIndex, (byte)nHighLevelTime, (byte)nLowLevelTime };
		return Write(data);
	}
	//蜂鸣命令 
	public boolean Beep(int nBeepCount, int nBeepMs) {
		// The duration is sent in hundreds of milliseconds with the remainder dropped. For
		// example, 350 ms is sent as 3.
		byte[] data = new byte[] { 0x1b, 0x42, (byte)nBeepCount, (byte)(nBeepMs / 100) };
		return Write(data);
	}

	//切纸命令
    public boolean FeedAndHalfCutPaper() {
		byte[] data = new byte[] { 0x1D, 0x56, 0x42, 0x00};
		return Write(data);
	}
    public boolean FullCutPaper() {
		byte[] data = new byte[] {0x1B,0x69};
		return Write(data);
	}
    public boolean HalfCutPaper() {
		byte[] data = new byte[] { 0x1b, 0x6d};
		return Write(data);
	}

	//打印机信息
    public boolean ResetPrinter() {
		byte[] data = new byte[] { 0x1b, 0x40};
		return Write(data);
	}
    public boolean PrintSelfTestPage() {
		byte[] data = new byte[] { 0x12, 0x54};
		return Write(data);
	}

	//打印头位置命令
    public boolean SetHorizontalAbsolutePrintPosition(int nPosition) {
		// The position is split into a low byte and a high byte. For example, 300 becomes 44, then
		// 1. The value is expected to be between 0 and 65535.
		byte[] data = new byte[] { 0x1B, 0x24, (byte)(nPosition%256), (byte)(nPosition/256)};
		return Write(data);
	}
    public boolean SetHorizontalRelativePrintPosition(int nPosition) {
    	if (nPosition < 0) {
    		// A negative offset is turned into its 16-bit two's complement form. For example, -10
    		// becomes 65526, which is sent as 0xF6, 0xFF.
    		nPosition = (65536 + nPosition);
    	}
		byte[] data = new byte[] { 0x1B, 0x5C, (byte)(nPosition%256), (byte)(nPosition/256)};
		return Write(data);
	}

	//字符对齐方式
    public boolean SetAlignment(int nAlignment) {
		// Expects one of the ALIGNMENT_* constants.
		byte[] data = new byte[] { 0x1B, 0x61,(byte)nAlignment};
		return Write(data);
	}

	//走纸命令
    public boolean FeedLine(int numLines) {
		byte[] data = new byte[] { 0x1B , 0x64,(byte)numLines};
		return Write(data);
	}
    public boolean FeedDot(int numDots) {
		byte[] data = new byte[] { 0x1B , 0x4A,(byte)numDots};
		return Write(data);
	}

	//多字节模式设置命令
    public boolean SetSingleByteMode() {
		byte[] data = new byte[] { 0x1c, 0x2e};
		return Write(data);
	}
    public boolean SetMultiByteMode() {
		byte[] data = new byte[] { 0x1c, 0x26};
		return Write(data);
	}

	//设置多字节模式编码格式
    public boolean SetMultiByteEncoding(int nEncoding) {
		// Expects a TEXT_MULTIBYTEMODE_ENCODING_* value. There is no constant with the value 2.
		byte[] data = new byte[] {0x1B,0x39,(byte)nEncoding};
		return Write(data);
	}
    
	//传送UTF8编码文本
    public boolean PrintTextInUTF8(String text) {
    	byte[] data = new byte[0];
    	try {
			// Java platforms are required to support UTF-8, so the catch is not reached in
			// practice.
			data = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    return  Write(data);
	}

	//字符大小
    public boolean SetTextScale(int nWidthScale, int nHeightScale) {
		// The width goes in the high nibble and the height in the low nibble, each masked to 0–7.
		// For example, width 1 and height 2 give 0x12.
		byte[] data = new byte[] {0x1D, 0x21, (byte) ((nHeightScale & 7) | ((nWidthScale & 7) << 4))  };
		return Write(data);
	}

    //字母字体类型设置
    public boolean SetAsciiTextFontType(int nFontType) {
    	byte[] data = new byte[] {0x1B, 0x4D, (byte)nFontType};
    	return Write(data);
    }
    
//打印机字符样式设置   
    public boolean SetTextBold(boolean nBold) {
		byte[] data = new byte[] { 0x1B, 0x45, (byte) (nBold ? 1:0)};
		return Write(data);
	}

    public boolean SetTextUnderline(int nUnderline) {
		// Sends the same underline value, masked to 0–3, under two prefixes, 0x1B 0x2D and then
		// 0x1C 0x2D, in a single write.
		byte[] data = new byte[] {0x1B, 0x2D, (byte) (nUnderline & 0x3), 0x1C, 0x2D, (byte) (nUnderline & 0x3)};
		return Write(data);
	}
    public boolean SetTextUpsideDown(boolean nUpsideDown) {
		byte[] data = new byte[] {0x1B, 0x7B, (byte) (nUpsideDown ? 1:0)};
		return Write(data);
	}
    public boolean SetTextHighLight(boolean nHighLight) {
		byte[] data = new byte[] {0x1D, 0x42, (byte) (nHighLight ? 1:0)};
		return Write(data);
	}
    public boolean SetTextRotate(boolean nRotate) {
		byte[] data = new byte[] {0x1B, 0x56, (byte) (nRotate ? 1:0)};
		return Write(data);
	}
    
//打印机字符间距命令
    public boolean SetTextLineHeight(int nLineHeight) {
		byte[] data = new byte[] { 0x1B, 0x33, (byte)nLineHeight};
		return Write(data);
	}

    public boolean SetAsciiTextCharRightSpacing (int nSpacing) {
		byte[] data = new byte[] {0x1B, 0x20, (byte)nSpacing};
		return Write(data);
	}
    public boolean SetKanjiTextCharSpacing(int nLeftSpacing, int nRightSpacing) {
		byte[] data = new byte[] {0x1C, 0x53, (byte)nLeftSpacing, (byte)nRightSpacing};
		return Write(data);
	}

//条码命令
    public boolean PrintBarcode(int nBarcodeType, String text) {    	
    	// getBytes() uses the platform default charset. The count byte that follows keeps only the
    	// low 8 bits of the length, so the text must stay under 256 bytes.
    	byte[] strBytes = text.getBytes();			// Characters to print
    	byte[] cmd_header = new byte[] {0x1D, 0x6B, (byte) nBarcodeType, (byte)strBytes.length};
		
		int datalen = cmd_header.length + strBytes.length;
		byte[] data = new byte[datalen];
		
		int offset = 0;
		
		System.arraycopy(cmd_header, 0, data, offset, cmd_header.length);
		offset += cmd_header.length;
		System.arraycopy(strBytes, 0, data, offset, strBytes.length);
		offset += strBytes.length;
		
		return Write(data);
	}

    public boolean SetBarcodeUnitWidth(int nBarcodeUnitWidth) {
		byte[] data = new byte[] {0x1D, 0x77, (byte)nBarcodeUnitWidth};
		return Write(data);
	}
    public boolean SetBarcodeHeight(int nBarcodeHeight) {
		byte[] data = new byte[] {0x1D, 0x68, (byte)nBarcodeHeight};
		return Write(data);
	}

    public boolean SetBarcodeReadableTextFontType(int nFontType) {
		// Only bit 0 is kept, which matches the two BARCODE_READABLETEXTFONTTYPE_* values.
		byte[] data = new byte[] {0x1D, 0x66, (byte) (nFontType & 0x1)};
		return Write(data);
	}
    public boolean SetBarcodeReadableTextPosition(int nTextPosition) {
		// Only the low two bits are kept, which covers the four BARCODE_READABLETEXTPOSITION_*
		// values.
		byte[] data = new byte[] {0x1D, 0x48, (byte) (nTextPosition & 0x3)};
		return Write(data);
	}
    
//二维码命令
    public boolean PrintQRCode(int nVersion, int nECCLevel, String text) {
		byte[] strBytes = text.getBytes();			// Characters to print
		// The data length is sent as two bytes, low byte first. For example, 300 bytes of text are
		// sent as 0x2C, 0x01. nECCLevel expects a QRCODE_ECC_* value.
		byte[] cmd_header = new byte[] {0x1D, 0x6B, 0x61, (byte)nVersion, (byte)nECCLevel, (byte)(strBytes.length & 0xff), (byte)((strBytes.length >> 8) & 0xff)};
		
		int datalen = cmd_header.length + strBytes.length;
		byte[] data = new byte[datalen];
		
		int offset = 0;
		
		System.arraycopy(cmd_header, 0, data, offset, cmd_header.length);
		offset += cmd_header.length;
		System.arraycopy(strBytes, 0, data, offset, strBytes.length);
		offset += strBytes.length;
		
		return Write(data);
	}
    
    public boolean PrintHorizontalLineSpecifyThickness(int nLineStartPosition, int nLineEndPosition, int nLineThickness) {
    	// Repeats the same 7-byte line command once per unit of thickness, so a thickness of 3
    	// produces 21 bytes. A thickness of 0 writes nothing and returns true. A negative
    	// thickness throws NegativeArraySizeException.
    	int datalen = 7 * nLineThickness;
    	byte[] data = new byte[datalen];
    	for (int i = 0; i < nLineThickness; i++) {
    		data[i * 7 + 0] = 0x1D;
    		data[i * 7 + 1] = 0x27;
    		data[i * 7 + 2] = 0x01;
    		// Start and end positions are each stored low byte first. Only their lower 16 bits are
    		// kept.
    		data[i * 7 + 3] = (byte)(nLineStartPosition & 0xff);
    		data[i * 7 + 4] = (byte)((nLineStartPosition >> 8) & 0xff);
    		data[i * 7 + 5] = (byte)(nLineEndPosition & 0xff);
    		data[i * 7 + 6] = (byte)((nLineEndPosition >> 8) & 0xff);
    	}
    	
		return Write(data);
	}
    
    public boolean PrintMultipleHorizontalLinesAtOneRow(int nLineCount, int[] pLineStartPosition,  int[] pLineEndPosition) {
    	// A 3-byte header plus 4 bytes per line, so 2 lines give 11 bytes. Both arrays must hold
    	// at least nLineCount entries, or indexing fails.
    	int datalen = 3 + nLineCount * 4;
    	byte[] data = new byte[datalen];
    	
    	data[0] = 0x1D;
    	data[1] = 0x27;
    	// The line count travels in one byte, while the array size uses the full int.
    	data[2] = (byte)nLineCount;
    	for (int i = 0; i < nLineCount; i++) {
    		data[3 + (i * 4) + 0] = (byte)(pLineStartPosition[i] & 0xff);
    		data[3 + (i * 4) + 1] = (byte)((pLineStartPosition[i] >> 8) & 0xff);
    		data[3 + (i * 4) + 2] = (byte)(pLineEndPosition[i] & 0xff);
    		data[3 + (i * 4) + 3] = (byte)((pLineEndPosition[i] >> 8) & 0xff);
    	}
    	
		return Write(data);
	}    
    
//打印NV图像命令
    public boolean PrintNVImage(int no) {
		// The image number is sent as one byte and is followed by a fixed 0x00.
		byte[] data = new byte[] { 0x1c, 0x70, (byte)no, 0x00};
		return Write(data);
	}
    
    public boolean PrintBufferedImage(BufferedImage image) {
    	byte[] grayBytes = ImageProcessing.BufferedImageToGrayBytes(image);
    	// Returns false without writing anything when the gray conversion yields nothing.
    	if (null == grayBytes || grayBytes.length == 0) {
    		return false;
    	}
    	
    	// Holds one boolean per pixel. format_K_threshold fills it from the gray bytes, and
    	// eachLinePixToCompressCmd then turns it into command bytes, row width by row width.
    	boolean[] dithered = new boolean[image.getWidth()*image.getHeight()];
		ImageProcessing.format_K_threshold(image.getWidth(), image.getHeight(), grayBytes, dithered);
		byte[] data = ImageProcessing.eachLinePixToCompressCmd(dithered, image.getWidth());
	    return Write(data);
    }
}
