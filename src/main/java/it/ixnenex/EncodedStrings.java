package it.ixnenex;

/**
 * Holds byte blocks for strings, each built by a nested class's getData, plus decodeString, which
 * turns a block into a String. A block only becomes usable text after it has been through
 * decodeString exactly once.
 */
public class EncodedStrings {

	/**
	 * Builds a 34-byte block. The result is only meaningful after decodeString.
	 */
	public static class XorBlock34 {
		/**
		 * Returns Object rather than byte[]. Callers pass the result straight to decodeString,
		 * which does the cast, or cast it themselves.
		 */
		public static Object getData() {
			// A new array is created on every call, and decodeString modifies its argument in
			// place. Caching this array and decoding it twice would XOR each index back out.
			byte[] data = new byte[34];
			data[0] = 56;
			// Each byte is a literal XORed with a second constant. The stored value is their XOR,
			// and decodeString then applies the index key on top. XOR order does not matter, so
			// the two steps can be reordered. To change a byte, both numbers must change together.
			data[0] ^= 0x52;
			data[1] = 4;
			data[1] ^= 0x64;
			data[2] = 90;
			data[2] ^= 0x2E;
			data[3] = 47;
			data[3] ^= 0x4D;
			data[4] = 30;
			data[4] ^= 0x34;
			data[5] = 6;
			data[5] ^= 0x6F;
			data[6] = 82;
			data[6] ^= 0x35;
			data[7] = 4;
			data[7] ^= 0x6D;
			data[8] = 5;
			data[8] ^= 0x6A;
			data[9] = 78;
			data[9] ^= 0x69;
			data[10] = 124;
			data[10] ^= 0x3F;
			data[11] = 60;
			data[11] ^= 0x5B;
			data[12] = 38;
			data[12] ^= 0x46;
			data[13] = 24;
			data[13] ^= 0x70;
			data[14] = 21;
			data[14] ^= 0x7C;
			data[15] = 1;
			data[15] ^= 0x6F;
			data[16] = 80;
			data[16] ^= 0x2C;
			data[17] = 8;
			data[17] ^= 0x58;
			data[18] = 29;
			data[18] ^= 0x7D;
			data[19] = 112;
			data[19] ^= 0x04;
			data[20] = 112;
			data[20] ^= 0x11;
			data[21] = 96;
			data[21] ^= 0x18;
			data[22] = 108;
			data[22] ^= 0x1F;
			data[23] = 99;
			data[23] ^= 0x1A;
			data[24] = 6;
			data[24] ^= 0x6A;
			data[25] = 105;
			data[25] ^= 0x35;
			data[26] = 97;
			data[26] ^= 0x03;
			data[27] = 74;
			data[27] ^= 0x32;
			data[28] = 57;
			data[28] ^= 0x40;
			data[29] = 117;
			data[29] ^= 0x18;
			data[30] = 86;
			data[30] ^= 0x3C;
			data[31] = 42;
			data[31] ^= 0x5C;
			data[32] = 1;
			data[32] ^= 0x4E;
			data[33] = 11;
			data[33] ^= 0x44;
			return data;
		}
	}

	/**
	 * Builds a 392-byte block, the longest here. It is the only block that goes past index 127, so
	 * decodeString's key restarts at index 128 (key 0), 256 (key 0) and 384 (key 0).
	 */
	public static class XorBlock392 {
		public static Object getData() {
			// The length is fixed at 392. Adding or removing an assignment without changing this
			// size leaves trailing zero bytes or causes an ArrayIndexOutOfBoundsException.
			byte[] data = new byte[392];
			data[0] = 1;
			data[0] ^= 0x4C;
			data[1] = 32;
			data[1] ^= 0x68;
			data[2] = 22;
			data[2] ^= 0x5D;
			data[3] = 19;
			data[3] ^= 0x52;
			data[4] = 41;
			data[4] ^= 0x64;
			data[5] = 113;
			data[5] ^= 0x1E;
			data[6] = 30;
			data[6] ^= 0x59;
			data[7] = 105;
			data[7] ^= 0x20;
			data[8] = 8;
			data[8] ^= 0x42;
			data[9] = 95;
			data[9] ^= 0x31;
			data[10] = 114;
			data[10] ^= 0x13;
			data[11] = 52;
			data[11] ^= 0x4E;
			data[12] = 31;
			data[12] ^= 0x7B;
			data[13] = 9;
			data[13] ^= 0x6F;
			data[14] = 30;
			data[14] ^= 0x79;
			data[15] = 50;
			data[15] ^= 0x7A;
			data[16] = 56;
			data[16] ^= 0x11;
			data[17] = 1;
			data[17] ^= 0x67;
			data[18] = 42;
			data[18] ^= 0x08;
			data[19] = 7;
			data[19] ^= 0x56;
			data[20] = 101;
			data[20] ^= 0x30;
			data[21] = 28;
			data[21] ^= 0x58;
			data[22] = 15;
			data[22] ^= 0x5C;
			data[23] = 125;
			data[23] ^= 0x2C;
			data[24] = 40;
			data[24] ^= 0x71;
			data[25] = 43;
			data[25] ^= 0x73;
			data[26] = 49;
			data[26] ^= 0x64;
			data[27] = 112;
			data[27] ^= 0x28;
			data[28] = 7;
			data[28] ^= 0x5A;
			data[29] = 103;
			data[29] ^= 0x2B;
			data[30] = 35;
			data[30] ^= 0x05;
			data[31] = 37;
			data[31] ^= 0x7B;
			data[32] = 42;
			data[32] ^= 0x47;
			data[33] = 60;
			data[33] ^= 0x54;
			data[34] = 25;
			data[34] ^= 0x72;
			data[35] = 120;
			data[35] ^= 0x19;
			data[36] = 68;
			data[36] ^= 0x23;
			data[37] = 35;
			data[37] ^= 0x61;
			data[38] = 8;
			data[38] ^= 0x65;
			data[39] = 14;
			data[39] ^= 0x6A;
			data[40] = 111;
			data[40] ^= 0x06;
			data[41] = 5;
			data[41] ^= 0x7D;
			data[42] = 30;
			data[42] ^= 0x71;
			data[43] = 91;
			data[43] ^= 0x31;
			data[44] = 14;
			data[44] ^= 0x50;
			data[45] = 52;
			data[45] ^= 0x2C;
			data[46] = 42;
			data[46] ^= 0x54;
			data[47] = 62;
			data[47] ^= 0x76;
			data[48] = 87;
			data[48] ^= 0x0C;
			data[49] = 45;
			data[49] ^= 0x28;
			data[50] = 71;
			data[50] ^= 0x05;
			data[51] = 75;
			data[51] ^= 0x3E;
			data[52] = 16;
			data[52] ^= 0x68;
			data[53] = 87;
			data[53] ^= 0x54;
			data[54] = 74;
			data[54] ^= 0x3E;
			data[55] = 25;
			data[55] ^= 0x61;
			data[56] = 69;
			data[56] ^= 0x37;
			data[57] = 64;
			data[57] ^= 0x34;
			data[58] = 35;
			data[58] ^= 0x2E;
			data[59] = 79;
			data[59] ^= 0x11;
			data[60] = 77;
			data[60] ^= 0x41;
			data[61] = 29;
			data[61] ^= 0x6F;
			data[62] = 113;
			data[62] ^= 0x16;
			data[63] = 87;
			data[63] ^= 0x1E;
			data[64] = 124;
			data[64] ^= 0x68;
			data[65] = 21;
			data[65] ^= 0x10;
			data[66] = 110;
			data[66] ^= 0x66;
			data[67] = 48;
			data[67] ^= 0x23;
			data[68] = 107;
			data[68] ^= 0x64;
			data[69] = 126;
			data[69] ^= 0x43;
			data[70] = 52;
			data[70] ^= 0x36;
			data[71] = 34;
			data[71] ^= 0x07;
			data[72] = 74;
			data[72] ^= 0x35;
			data[73] = 20;
			data[73] ^= 0x65;
			data[74] = 70;
			data[74] ^= 0x39;
			data[75] = 55;
			data[75] ^= 0x1A;
			data[76] = 100;
			data[76] ^= 0x7E;
			data[77] = 59;
			data[77] ^= 0x2C;
			data[78] = 9;
			data[78] ^= 0x70;
			data[79] = 107;
			data[79] ^= 0x71;
			data[80] = 82;
			data[80] ^= 0x4A;
			data[81] = 98;
			data[81] ^= 0x06;
			data[82] = 97;
			data[82] ^= 0x77;
			data[83] = 61;
			data[83] ^= 0x06;
			data[84] = 46;
			data[84] ^= 0x3B;
			data[85] = 69;
			data[85] ^= 0x79;
			data[86] = 68;
			data[86] ^= 0x27;
			data[87] = 65;
			data[87] ^= 0x26;
			data[88] = 89;
			data[88] ^= 0x70;
			data[89] = 103;
			data[89] ^= 0x5A;
			data[90] = 101;
			data[90] ^= 0x6F;
			data[91] = 21;
			data[91] ^= 0x3B;
			data[92] = 47;
			data[92] ^= 0x37;
			data[93] = 84;
			data[93] ^= 0x51;
			data[94] = 49;
			data[94] ^= 0x0C;
			data[95] = 92;
			data[95] ^= 0x6C;
			data[96] = 47;
			data[96] ^= 0x29;
			data[97] = 101;
			data[97] ^= 0x48;
			data[98] = 86;
			data[98] ^= 0x4D;
			data[99] = 45;
			data[99] ^= 0x27;
			data[100] = 76;
			data[100] ^= 0x1D;
			data[101] = 100;
			data[101] ^= 0x49;
			data[102] = 47;
			data[102] ^= 0x02;
			data[103] = 90;
			data[103] ^= 0x4F;
			data[104] = 57;
			data[104] ^= 0x25;
			data[105] = 84;
			data[105] ^= 0x74;
			data[106] = 76;
			data[106] ^= 0x60;
			data[107] = 67;
			data[107] ^= 0x5D;
			data[108] = 19;
			data[108] ^= 0x26;
			data[109] = 88;
			data[109] ^= 0x41;
			data[110] = 89;
			data[110] ^= 0x63;
			data[111] = 22;
			data[111] ^= 0x1C;
			data[112] = 66;
			data[112] ^= 0x79;
			data[113] = 122;
			data[113] ^= 0x6F;
			data[114] = 71;
			data[114] ^= 0x6D;
			data[115] = 3;
			data[115] ^= 0x08;
			data[116] = 9;
			data[116] ^= 0x30;
			data[117] = 16;
			data[117] ^= 0x03;
			data[118] = 109;
			data[118] ^= 0x7A;
			data[119] = 38;
			data[119] ^= 0x37;
			data[120] = 66;
			data[120] ^= 0x5D;
			data[121] = 58;
			data[121] ^= 0x1B;
			data[122] = 122;
			data[122] ^= 0x50;
			data[123] = 81;
			data[123] ^= 0x41;
			data[124] = 18;
			data[124] ^= 0x5F;
			data[125] = 36;
			data[125] ^= 0x01;
			data[126] = 58;
			data[126] ^= 0x1C;
			data[127] = 71;
			data[127] ^= 0x0E;
			data[128] = 57;
			data[128] ^= 0x4F;
			data[129] = 78;
			data[129] ^= 0x06;
			data[130] = 42;
			data[130] ^= 0x7A;
			data[131] = 24;
			data[131] ^= 0x4E;
			data[132] = 53;
			data[132] ^= 0x50;
			data[133] = 73;
			data[133] ^= 0x7D;
			data[134] = 55;
			data[134] ^= 0x79;
			data[135] = 62;
			data[135] ^= 0x63;
			data[136] = 3;
			data[136] ^= 0x5A;
			data[137] = 47;
			data[137] ^= 0x64;
			data[138] = 101;
			data[138] ^= 0x5B;
			data[139] = 117;
			data[139] ^= 0x28;
			data[140] = 11;
			data[140] ^= 0x6A;
			data[141] = 21;
			data[141] ^= 0x7F;
			data[142] = 115;
			data[142] ^= 0x36;
			data[143] = 8;
			data[143] ^= 0x50;
			data[144] = 6;
			data[144] ^= 0x59;
			data[145] = 117;
			data[145] ^= 0x0D;
			data[146] = 52;
			data[146] ^= 0x13;
			data[147] = 105;
			data[147] ^= 0x30;
			data[148] = 82;
			data[148] ^= 0x73;
			data[149] = 29;
			data[149] ^= 0x47;
			data[150] = 50;
			data[150] ^= 0x57;
			data[151] = 23;
			data[151] ^= 0x72;
			data[152] = 73;
			data[152] ^= 0x1B;
			data[153] = 88;
			data[153] ^= 0x76;
			data[154] = 65;
			data[154] ^= 0x0A;
			data[155] = 65;
			data[155] ^= 0x71;
			data[156] = 44;
			data[156] ^= 0x42;
			data[157] = 57;
			data[157] ^= 0x4C;
			data[158] = 56;
			data[158] ^= 0x7C;
			data[159] = 10;
			data[159] ^= 0x66;
			data[160] = 45;
			data[160] ^= 0x68;
			data[161] = 2;
			data[161] ^= 0x4E;
			data[162] = 104;
			data[162] ^= 0x27;
			data[163] = 108;
			data[163] ^= 0x2D;
			data[164] = 102;
			data[164] ^= 0x2B;
			data[165] = 122;
			data[165] ^= 0x08;
			data[166] = 69;
			data[166] ^= 0x06;
			data[167] = 49;
			data[167] ^= 0x20;
			data[168] = 112;
			data[168] ^= 0x3A;
			data[169] = 1;
			data[169] ^= 0x19;
			data[170] = 72;
			data[170] ^= 0x3B;
			data[171] = 76;
			data[171] ^= 0x2F;
			data[172] = 80;
			data[172] ^= 0x08;
			data[173] = 91;
			data[173] ^= 0x4F;
			data[174] = 126;
			data[174] ^= 0x3F;
			data[175] = 17;
			data[175] ^= 0x56;
			data[176] = 36;
			data[176] ^= 0x7B;
			data[177] = 118;
			data[177] ^= 0x20;
			data[178] = 4;
			data[178] ^= 0x05;
			data[179] = 54;
			data[179] ^= 0x72;
			data[180] = 49;
			data[180] ^= 0x42;
			data[181] = 51;
			data[181] ^= 0x35;
			data[182] = 15;
			data[182] ^= 0x68;
			data[183] = 62;
			data[183] ^= 0x30;
			data[184] = 108;
			data[184] ^= 0x15;
			data[185] = 127;
			data[185] ^= 0x12;
			data[186] = 27;
			data[186] ^= 0x76;
			data[187] = 2;
			data[187] ^= 0x5C;
			data[188] = 74;
			data[188] ^= 0x11;
			data[189] = 116;
			data[189] ^= 0x22;
			data[190] = 102;
			data[190] ^= 0x09;
			data[191] = 5;
			data[191] ^= 0x58;
			data[192] = 92;
			data[192] ^= 0x52;
			data[193] = 116;
			data[193] ^= 0x03;
			data[194] = 61;
			data[194] ^= 0x27;
			data[195] = 87;
			data[195] ^= 0x78;
			data[196] = 40;
			data[196] ^= 0x26;
			data[197] = 102;
			data[197] ^= 0x64;
			data[198] = 40;
			data[198] ^= 0x01;
			data[199] = 92;
			data[199] ^= 0x6B;
			data[200] = 94;
			data[200] ^= 0x70;
			data[201] = 127;
			data[201] ^= 0x64;
			data[202] = 43;
			data[202] ^= 0x30;
			data[203] = 23;
			data[203] ^= 0x3F;
			data[204] = 59;
			data[204] ^= 0x07;
			data[205] = 62;
			data[205] ^= 0x11;
			data[206] = 101;
			data[206] ^= 0x1C;
			data[207] = 71;
			data[207] ^= 0x51;
			data[208] = 118;
			data[208] ^= 0x16;
			data[209] = 36;
			data[209] ^= 0x17;
			data[210] = 126;
			data[210] ^= 0x75;
			data[211] = 91;
			data[211] ^= 0x6F;
			data[212] = 119;
			data[212] ^= 0x54;
			data[213] = 78;
			data[213] ^= 0x5A;
			data[214] = 82;
			data[214] ^= 0x4A;
			data[215] = 3;
			data[215] ^= 0x01;
			data[216] = 45;
			data[216] ^= 0x20;
			data[217] = 106;
			data[217] ^= 0x7C;
			data[218] = 50;
			data[218] ^= 0x1A;
			data[219] = 125;
			data[219] ^= 0x44;
			data[220] = 71;
			data[220] ^= 0x7E;
			data[221] = 64;
			data[221] ^= 0x24;
			data[222] = 42;
			data[222] ^= 0x38;
			data[223] = 79;
			data[223] ^= 0x5D;
			data[224] = 5;
			data[224] ^= 0x4E;
			data[225] = 81;
			data[225] ^= 0x47;
			data[226] = 121;
			data[226] ^= 0x52;
			data[227] = 104;
			data[227] ^= 0x7B;
			data[228] = 12;
			data[228] ^= 0x0C;
			data[229] = 118;
			data[229] ^= 0x2A;
			data[230] = 123;
			data[230] ^= 0x4E;
			data[231] = 94;
			data[231] ^= 0x12;
			data[232] = 3;
			data[232] ^= 0x08;
			data[233] = 78;
			data[233] ^= 0x46;
			data[234] = 110;
			data[234] ^= 0x4F;
			data[235] = 78;
			data[235] ^= 0x73;
			data[236] = 3;
			data[236] ^= 0x08;
			data[237] = 100;
			data[237] ^= 0x38;
			data[238] = 110;
			data[238] ^= 0x63;
			data[239] = 52;
			data[239] ^= 0x21;
			data[240] = 60;
			data[240] ^= 0x20;
			data[241] = 114;
			data[241] ^= 0x77;
			data[242] = 86;
			data[242] ^= 0x7D;
			data[243] = 8;
			data[243] ^= 0x19;
			data[244] = 23;
			data[244] ^= 0x3B;
			data[245] = 16;
			data[245] ^= 0x28;
			data[246] = 105;
			data[246] ^= 0x7C;
			data[247] = 106;
			data[247] ^= 0x2D;
			data[248] = 80;
			data[248] ^= 0x47;
			data[249] = 120;
			data[249] ^= 0x40;
			data[250] = 21;
			data[250] ^= 0x0D;
			data[251] = 118;
			data[251] ^= 0x66;
			data[252] = 98;
			data[252] ^= 0x59;
			data[253] = 108;
			data[253] ^= 0x63;
			data[254] = 125;
			data[254] ^= 0x64;
			data[255] = 88;
			data[255] ^= 0x6A;
			data[256] = 17;
			data[256] ^= 0x76;
			data[257] = 10;
			data[257] ^= 0x48;
			data[258] = 123;
			data[258] ^= 0x0C;
			data[259] = 95;
			data[259] ^= 0x04;
			data[260] = 80;
			data[260] ^= 0x30;
			data[261] = 64;
			data[261] ^= 0x23;
			data[262] = 33;
			data[262] ^= 0x64;
			data[263] = 125;
			data[263] ^= 0x15;
			data[264] = 82;
			data[264] ^= 0x71;
			data[265] = 7;
			data[265] ^= 0x3B;
			data[266] = 37;
			data[266] ^= 0x4D;
			// XOR with 0x00 leaves 98 unchanged. The value still goes through decodeString's index
			// key like every other byte.
			data[267] = 98;
			data[267] ^= 0x00;
			data[268] = 12;
			data[268] ^= 0x61;
			data[269] = 125;
			data[269] ^= 0x39;
			data[270] = 123;
			data[270] ^= 0x40;
			data[271] = 41;
			data[271] ^= 0x55;
			data[272] = 95;
			data[272] ^= 0x2A;
			data[273] = 38;
			data[273] ^= 0x74;
			data[274] = 48;
			data[274] ^= 0x52;
			data[275] = 125;
			data[275] ^= 0x2D;
			data[276] = 76;
			data[276] ^= 0x2C;
			data[277] = 9;
			data[277] ^= 0x7E;
			data[278] = 35;
			data[278] ^= 0x0C;
			data[279] = 44;
			data[279] ^= 0x6D;
			data[280] = 2;
			data[280] ^= 0x49;
			data[281] = 45;
			data[281] ^= 0x6D;
			data[282] = 81;
			data[282] ^= 0x2F;
			data[283] = 119;
			data[283] ^= 0x1F;
			data[284] = 99;
			data[284] ^= 0x09;
			data[285] = 42;
			data[285] ^= 0x47;
			data[286] = 61;
			data[286] ^= 0x40;
			data[287] = 89;
			data[287] ^= 0x28;
			data[288] = 62;
			data[288] ^= 0x2F;
			data[289] = 124;
			data[289] ^= 0x30;
			data[290] = 84;
			data[290] ^= 0x43;
			data[291] = 100;
			data[291] ^= 0x17;
			data[292] = 22;
			data[292] ^= 0x75;
			data[293] = 65;
			data[293] ^= 0x17;
			data[294] = 51;
			data[294] ^= 0x57;
			data[295] = 97;
			data[295] ^= 0x2B;
			data[296] = 61;
			data[296] ^= 0x40;
			data[297] = 32;
			data[297] ^= 0x7A;
			data[298] = 68;
			data[298] ^= 0x28;
			data[299] = 52;
			data[299] ^= 0x5B;
			data[300] = 32;
			data[300] ^= 0x61;
			data[301] = 112;
			data[301] ^= 0x1C;
			data[302] = 32;
			data[302] ^= 0x38;
			data[303] = 117;
			data[303] ^= 0x19;
			data[304] = 14;
			data[304] ^= 0x74;
			data[305] = 98;
			data[305] ^= 0x30;
			data[306] = 18;
			data[306] ^= 0x0F;
			data[307] = 12;
			data[307] ^= 0x71;
			data[308] = 117;
			data[308] ^= 0x71;
			data[309] = 87;
			data[309] ^= 0x3B;
			data[310] = 14;
			data[310] ^= 0x69;
			data[311] = 31;
			data[311] ^= 0x7E;
			data[312] = 35;
			data[312] ^= 0x2C;
			data[313] = 17;
			data[313] ^= 0x63;
			data[314] = 27;
			data[314] ^= 0x65;
			data[315] = 104;
			data[315] ^= 0x24;
			data[316] = 103;
			data[316] ^= 0x63;
			data[317] = 109;
			data[317] ^= 0x25;
			data[318] = 39;
			data[318] ^= 0x54;
			data[319] = 0;
			// The literal is 0, so the stored byte is just 0x75 before the index key. At index 319
			// that key is 63 (319 & 0x7F).
			data[319] ^= 0x75;
			data[320] = 54;
			data[320] ^= 0x14;
			data[321] = 99;
			data[321] ^= 0x45;
			data[322] = 81;
			data[322] ^= 0x54;
			data[323] = 0;
			// The literal is 0, so the stored byte is just 0x6C before the index key. At index 323
			// that key is 67 (323 & 0x7F).
			data[323] ^= 0x6C;
			data[324] = 35;
			data[324] ^= 0x36;
			data[325] = 92;
			data[325] ^= 0x6B;
			data[326] = 64;
			data[326] ^= 0x75;
			data[327] = 111;
			data[327] ^= 0x47;
			data[328] = 37;
			data[328] ^= 0x05;
			data[329] = 36;
			data[329] ^= 0x04;
			data[330] = 86;
			data[330] ^= 0x48;
			data[331] = 121;
			data[331] ^= 0x44;
			data[332] = 123;
			data[332] ^= 0x78;
			data[333] = 112;
			data[333] ^= 0x5C;
			data[334] = 64;
			data[334] ^= 0x5B;
			data[335] = 111;
			data[335] ^= 0x4A;
			data[336] = 29;
			data[336] ^= 0x74;
			data[337] = 126;
			data[337] ^= 0x69;
			data[338] = 36;
			data[338] ^= 0x32;
			data[339] = 78;
			data[339] ^= 0x6C;
			data[340] = 14;
			data[340] ^= 0x2B;
			data[341] = 19;
			data[341] ^= 0x0F;
			data[342] = 11;
			data[342] ^= 0x11;
			data[343] = 60;
			data[343] ^= 0x3E;
			data[344] = 38;
			data[344] ^= 0x4E;
			data[345] = 16;
			data[345] ^= 0x05;
			data[346] = 91;
			data[346] ^= 0x65;
			data[347] = 95;
			data[347] ^= 0x4B;
			data[348] = 97;
			data[348] ^= 0x75;
			data[349] = 41;
			data[349] ^= 0x3B;
			data[350] = 65;
			data[350] ^= 0x76;
			data[351] = 24;
			data[351] ^= 0x68;
			data[352] = 69;
			data[352] ^= 0x4C;
			data[353] = 104;
			data[353] ^= 0x7A;
			data[354] = 8;
			data[354] ^= 0x38;
			data[355] = 2;
			data[355] ^= 0x29;
			data[356] = 24;
			data[356] ^= 0x4E;
			data[357] = 87;
			data[357] ^= 0x51;
			data[358] = 122;
			data[358] ^= 0x6A;
			data[359] = 48;
			data[359] ^= 0x05;
			data[360] = 92;
			data[360] ^= 0x6E;
			data[361] = 56;
			data[361] ^= 0x01;
			data[362] = 127;
			data[362] ^= 0x47;
			data[363] = 19;
			data[363] ^= 0x29;
			data[364] = 41;
			data[364] ^= 0x22;
			data[365] = 13;
			data[365] ^= 0x12;
			data[366] = 122;
			data[366] ^= 0x5A;
			data[367] = 76;
			data[367] ^= 0x6F;
			data[368] = 66;
			data[368] ^= 0x51;
			data[369] = 120;
			data[369] ^= 0x6C;
			data[370] = 79;
			data[370] ^= 0x09;
			data[371] = 119;
			data[371] ^= 0x31;
			data[372] = 102;
			data[372] ^= 0x76;
			data[373] = 37;
			data[373] ^= 0x64;
			data[374] = 28;
			data[374] ^= 0x58;
			data[375] = 79;
			data[375] ^= 0x74;
			data[376] = 55;
			data[376] ^= 0x36;
			data[377] = 40;
			data[377] ^= 0x23;
			data[378] = 45;
			data[378] ^= 0x63;
			data[379] = 97;
			data[379] ^= 0x35;
			data[380] = 116;
			data[380] ^= 0x6A;
			data[381] = 31;
			data[381] ^= 0x1B;
			data[382] = 82;
			data[382] ^= 0x56;
			data[383] = 122;
			data[383] ^= 0x4B;
			data[384] = 74;
			data[384] ^= 0x05;
			data[385] = 55;
			data[385] ^= 0x41;
			data[386] = 73;
			data[386] ^= 0x02;
			data[387] = 68;
			data[387] ^= 0x03;
			data[388] = 102;
			data[388] ^= 0x23;
			data[389] = 48;
			data[389] ^= 0x64;
			data[390] = 22;
			data[390] ^= 0x51;
			data[391] = 104;
			// This is the last index, 391, with key 7 in decodeString. Any byte appended later
			// needs the array size above raised to match.
			data[391] ^= 0x2D;
			return data;
		}
	}

	/**
	 * Builds a 23-byte block. XorBlock23B has the same length but different bytes.
	 */
	public static class XorBlock23A {
		public static Object getData() {
			byte[] data = new byte[23];
			data[0] = 64;
			data[0] ^= 0x2A;
			data[1] = 91;
			data[1] ^= 0x3B;
			data[2] = 55;
			data[2] ^= 0x43;
			data[3] = 10;
			data[3] ^= 0x68;
			data[4] = 33;
			data[4] ^= 0x0B;
			data[5] = 81;
			data[5] ^= 0x27;
			data[6] = 13;
			data[6] ^= 0x6E;
			data[7] = 113;
			data[7] ^= 0x15;
			data[8] = 52;
			data[8] ^= 0x49;
			data[9] = 74;
			data[9] ^= 0x31;
			data[10] = 73;
			data[10] ^= 0x2A;
			data[11] = 101;
			data[11] ^= 0x1A;
			data[12] = 59;
			data[12] ^= 0x4E;
			data[13] = 106;
			data[13] ^= 0x49;
			data[14] = 109;
			data[14] ^= 0x33;
			data[15] = 22;
			data[15] ^= 0x6C;
			data[16] = 33;
			data[16] ^= 0x53;
			data[17] = 17;
			data[17] ^= 0x6C;
			data[18] = 105;
			data[18] ^= 0x12;
			data[19] = 55;
			data[19] ^= 0x47;
			data[20] = 58;
			data[20] ^= 0x65;
			data[21] = 120;
			data[21] ^= 0x08;
			data[22] = 30;
			data[22] ^= 0x71;
			return data;
		}
	}

	/**
	 * Builds an 11-byte block. XorBlock11B is another, separate 11-byte block.
	 */
	public static class XorBlock11A {
		public static Object getData() {
			byte[] data = new byte[11];
			data[0] = 78;
			data[0] ^= 0x1D;
			data[1] = 1;
			data[1] ^= 0x48;
			data[2] = 54;
			data[2] ^= 0x75;
			data[3] = 38;
			data[3] ^= 0x14;
			data[4] = 9;
			data[4] ^= 0x7A;
			data[5] = 102;
			data[5] ^= 0x0A;
			data[6] = 123;
			data[6] ^= 0x09;
			data[7] = 73;
			data[7] ^= 0x26;
			data[8] = 62;
			data[8] ^= 0x64;
			data[9] = 79;
			data[9] ^= 0x15;
			data[10] = 41;
			data[10] ^= 0x62;
			return data;
		}
	}

	/**
	 * Builds a six-byte block. The length comes from the array size on the next lines, not from
	 * the class name.
	 */
	public static class XorBlock3A {
		public static Object getData() {
			// Six entries, 0 through 5, are assigned below. A different size would need matching
			// assignments.
			byte[] data = new byte[6];
			data[0] = 72;
			data[0] ^= 0x3E;
			data[1] = 91;
			data[1] ^= 0x3F;
			data[2] = 13;
			data[2] ^= 0x7D;
			data[3] = 11;
			data[3] ^= 0x61;
			data[4] = 46;
			data[4] ^= 0x4C;
			data[5] = 45;
			data[5] ^= 0x51;
			return data;
		}
	}

	/**
	 * Builds a six-byte block. XorBlock6C is a separate six-byte block.
	 */
	public static class XorBlock6B {
		public static Object getData() {
			byte[] data = new byte[6];
			data[0] = 85;
			data[0] ^= 0x20;
			data[1] = 70;
			data[1] ^= 0x37;
			data[2] = 81;
			data[2] ^= 0x37;
			data[3] = 92;
			data[3] ^= 0x3E;
			data[4] = 117;
			data[4] ^= 0x05;
			data[5] = 69;
			data[5] ^= 0x25;
			return data;
		}
	}

	/**
	 * Builds a 10-byte block.
	 */
	public static class XorBlock10 {
		public static Object getData() {
			byte[] data = new byte[10];
			data[0] = 103;
			data[0] ^= 0x0E;
			data[1] = 12;
			data[1] ^= 0x63;
			data[2] = 97;
			data[2] ^= 0x0A;
			data[3] = 1;
			data[3] ^= 0x76;
			data[4] = 87;
			data[4] ^= 0x05;
			data[5] = 30;
			data[5] ^= 0x7E;
			data[6] = 125;
			data[6] ^= 0x09;
			data[7] = 120;
			data[7] ^= 0x16;
			data[8] = 41;
			data[8] ^= 0x47;
			data[9] = 54;
			data[9] ^= 0x46;
			return data;
		}
	}

	/**
	 * Builds a 23-byte block. It is independent of XorBlock23A.
	 */
	public static class XorBlock23B {
		public static Object getData() {
			byte[] data = new byte[23];
			data[0] = 106;
			// XOR with 0x00 keeps 106 as is. Only the index key in decodeString changes this byte,
			// and index 0 has key 0, so it is unchanged there too.
			data[0] ^= 0x00;
			data[1] = 126;
			data[1] ^= 0x1E;
			data[2] = 48;
			data[2] ^= 0x44;
			data[3] = 5;
			data[3] ^= 0x67;
			data[4] = 62;
			data[4] ^= 0x14;
			data[5] = 70;
			data[5] ^= 0x30;
			data[6] = 26;
			data[6] ^= 0x79;
			data[7] = 115;
			data[7] ^= 0x17;
			data[8] = 89;
			data[8] ^= 0x24;
			data[9] = 125;
			data[9] ^= 0x06;
			data[10] = 27;
			data[10] ^= 0x78;
			data[11] = 97;
			data[11] ^= 0x1E;
			data[12] = 83;
			data[12] ^= 0x26;
			data[13] = 115;
			data[13] ^= 0x50;
			data[14] = 83;
			data[14] ^= 0x0E;
			data[15] = 124;
			data[15] ^= 0x1A;
			data[16] = 49;
			data[16] ^= 0x46;
			data[17] = 5;
			data[17] ^= 0x7A;
			data[18] = 1;
			data[18] ^= 0x72;
			data[19] = 14;
			data[19] ^= 0x69;
			data[20] = 127;
			data[20] ^= 0x1E;
			data[21] = 50;
			data[21] ^= 0x55;
			data[22] = 106;
			data[22] ^= 0x19;
			return data;
		}
	}

	/**
	 * Builds an 8-byte block.
	 */
	public static class XorBlock8 {
		public static Object getData() {
			byte[] data = new byte[8];
			data[0] = 100;
			data[0] ^= 0x03;
			data[1] = 91;
			data[1] ^= 0x3F;
			data[2] = 122;
			data[2] ^= 0x0C;
			data[3] = 102;
			data[3] ^= 0x27;
			data[4] = 4;
			data[4] ^= 0x79;
			data[5] = 105;
			data[5] ^= 0x18;
			data[6] = 81;
			data[6] ^= 0x32;
			data[7] = 71;
			data[7] ^= 0x33;
			return data;
		}
	}

	/**
	 * Builds a 26-byte block.
	 */
	public static class XorBlock26 {
		public static Object getData() {
			byte[] data = new byte[26];
			data[0] = 65;
			data[0] ^= 0x2B;
			data[1] = 106;
			data[1] ^= 0x0A;
			data[2] = 85;
			data[2] ^= 0x21;
			data[3] = 75;
			data[3] ^= 0x29;
			data[4] = 125;
			data[4] ^= 0x57;
			data[5] = 80;
			data[5] ^= 0x26;
			data[6] = 5;
			data[6] ^= 0x66;
			data[7] = 68;
			data[7] ^= 0x20;
			data[8] = 36;
			data[8] ^= 0x59;
			data[9] = 38;
			data[9] ^= 0x5D;
			data[10] = 109;
			data[10] ^= 0x0E;
			data[11] = 112;
			data[11] ^= 0x0F;
			data[12] = 69;
			data[12] ^= 0x30;
			data[13] = 116;
			data[13] ^= 0x57;
			data[14] = 70;
			data[14] ^= 0x3B;
			data[15] = 104;
			data[15] ^= 0x17;
			data[16] = 94;
			data[16] ^= 0x2B;
			data[17] = 55;
			data[17] ^= 0x45;
			data[18] = 25;
			data[18] ^= 0x25;
			data[19] = 91;
			data[19] ^= 0x03;
			data[20] = 77;
			data[20] ^= 0x3C;
			data[21] = 11;
			data[21] ^= 0x67;
			data[22] = 64;
			data[22] ^= 0x05;
			data[23] = 14;
			data[23] ^= 0x69;
			data[24] = 123;
			data[24] ^= 0x06;
			data[25] = 66;
			data[25] ^= 0x38;
			return data;
		}
	}

	/**
	 * Builds a two-byte block, the shortest here. Index keys are only 0 and 1.
	 */
	public static class XorBlock2 {
		public static Object getData() {
			byte[] data = new byte[2];
			data[0] = 118;
			data[0] ^= 0x2D;
			data[1] = 89;
			data[1] ^= 0x1A;
			return data;
		}
	}

	/**
	 * Builds a 37-byte block.
	 */
	public static class XorBlock37 {
		public static Object getData() {
			byte[] data = new byte[37];
			data[0] = 10;
			data[0] ^= 0x60;
			data[1] = 81;
			data[1] ^= 0x31;
			data[2] = 106;
			data[2] ^= 0x1E;
			data[3] = 125;
			data[3] ^= 0x1F;
			data[4] = 54;
			data[4] ^= 0x1C;
			data[5] = 127;
			data[5] ^= 0x09;
			data[6] = 82;
			data[6] ^= 0x31;
			data[7] = 107;
			data[7] ^= 0x0F;
			data[8] = 75;
			data[8] ^= 0x36;
			data[9] = 42;
			data[9] ^= 0x51;
			data[10] = 87;
			data[10] ^= 0x34;
			data[11] = 127;
			// XOR with 0x00 leaves 127 unchanged. decodeString then XORs it with 11.
			data[11] ^= 0x00;
			data[12] = 13;
			data[12] ^= 0x78;
			data[13] = 104;
			data[13] ^= 0x4B;
			data[14] = 11;
			data[14] ^= 0x76;
			data[15] = 117;
			data[15] ^= 0x0A;
			data[16] = 81;
			data[16] ^= 0x24;
			data[17] = 34;
			data[17] ^= 0x50;
			data[18] = 5;
			data[18] ^= 0x39;
			data[19] = 124;
			data[19] ^= 0x37;
			data[20] = 20;
			data[20] ^= 0x35;
			data[21] = 44;
			data[21] ^= 0x09;
			data[22] = 125;
			data[22] ^= 0x52;
			data[23] = 41;
			data[23] ^= 0x7B;
			data[24] = 110;
			data[24] ^= 0x18;
			data[25] = 41;
			data[25] ^= 0x53;
			data[26] = 43;
			data[26] ^= 0x5E;
			data[27] = 52;
			data[27] ^= 0x4B;
			data[28] = 127;
			data[28] ^= 0x06;
			data[29] = 50;
			data[29] ^= 0x4B;
			data[30] = 48;
			data[30] ^= 0x65;
			data[31] = 9;
			data[31] ^= 0x73;
			data[32] = 80;
			data[32] ^= 0x09;
			data[33] = 62;
			data[33] ^= 0x4C;
			data[34] = 68;
			data[34] ^= 0x16;
			data[35] = 19;
			data[35] ^= 0x55;
			data[36] = 68;
			data[36] ^= 0x03;
			return data;
		}
	}

	/**
	 * Builds a three-byte block. XorBlock3B2 has the same length but different bytes.
	 */
	public static class XorBlock3B {
		public static Object getData() {
			byte[] data = new byte[3];
			data[0] = 56;
			data[0] ^= 0x6A;
			data[1] = 59;
			data[1] ^= 0x69;
			data[2] = 52;
			data[2] ^= 0x77;
			return data;
		}
	}

	/**
	 * Builds a 24-byte block.
	 */
	public static class XorBlock24 {
		public static Object getData() {
			byte[] data = new byte[24];
			data[0] = 30;
			data[0] ^= 0x74;
			data[1] = 62;
			data[1] ^= 0x5E;
			data[2] = 3;
			data[2] ^= 0x77;
			data[3] = 93;
			data[3] ^= 0x3F;
			data[4] = 100;
			data[4] ^= 0x4E;
			data[5] = 26;
			data[5] ^= 0x6C;
			data[6] = 94;
			data[6] ^= 0x3D;
			data[7] = 48;
			data[7] ^= 0x54;
			data[8] = 114;
			data[8] ^= 0x0F;
			data[9] = 74;
			data[9] ^= 0x31;
			data[10] = 78;
			data[10] ^= 0x2D;
			data[11] = 37;
			data[11] ^= 0x5A;
			data[12] = 122;
			data[12] ^= 0x0F;
			data[13] = 33;
			data[13] ^= 0x02;
			data[14] = 16;
			data[14] ^= 0x55;
			data[15] = 100;
			data[15] ^= 0x0E;
			data[16] = 43;
			data[16] ^= 0x42;
			data[17] = 96;
			data[17] ^= 0x37;
			data[18] = 35;
			data[18] ^= 0x50;
			data[19] = 81;
			data[19] ^= 0x21;
			data[20] = 8;
			data[20] ^= 0x68;
			data[21] = 45;
			data[21] ^= 0x57;
			data[22] = 85;
			data[22] ^= 0x31;
			data[23] = 127;
			data[23] ^= 0x11;
			return data;
		}
	}

	/**
	 * Builds a 14-byte block.
	 */
	public static class XorBlock14 {
		public static Object getData() {
			byte[] data = new byte[14];
			data[0] = 28;
			data[0] ^= 0x7B;
			data[1] = 73;
			data[1] ^= 0x2D;
			data[2] = 11;
			data[2] ^= 0x67;
			data[3] = 123;
			data[3] ^= 0x1D;
			data[4] = 43;
			data[4] ^= 0x5D;
			data[5] = 26;
			data[5] ^= 0x7E;
			data[6] = 98;
			data[6] ^= 0x10;
			data[7] = 74;
			data[7] ^= 0x28;
			data[8] = 23;
			data[8] ^= 0x4F;
			data[9] = 94;
			data[9] ^= 0x22;
			data[10] = 48;
			data[10] ^= 0x58;
			data[11] = 110;
			data[11] ^= 0x09;
			data[12] = 65;
			data[12] ^= 0x24;
			data[13] = 11;
			data[13] ^= 0x65;
			return data;
		}
	}

	/**
	 * Builds an 11-byte block, separate from XorBlock11A.
	 */
	public static class XorBlock11B {
		public static Object getData() {
			byte[] data = new byte[11];
			data[0] = 84;
			data[0] ^= 0x33;
			data[1] = 13;
			data[1] ^= 0x69;
			data[2] = 86;
			data[2] ^= 0x20;
			data[3] = 3;
			data[3] ^= 0x49;
			data[4] = 66;
			data[4] ^= 0x28;
			data[5] = 27;
			data[5] ^= 0x6D;
			data[6] = 60;
			data[6] ^= 0x4E;
			data[7] = 14;
			data[7] ^= 0x68;
			data[8] = 100;
			data[8] ^= 0x02;
			data[9] = 72;
			data[9] ^= 0x22;
			data[10] = 16;
			data[10] ^= 0x7F;
			return data;
		}
	}

	/**
	 * Builds a three-byte block, separate from XorBlock3B.
	 */
	public static class XorBlock3B2 {
		public static Object getData() {
			byte[] data = new byte[3];
			data[0] = 87;
			data[0] ^= 0x3E;
			data[1] = 0;
			// The literal is 0, so the stored byte is just 0x6F before the index key is applied.
			data[1] ^= 0x6F;
			data[2] = 26;
			data[2] ^= 0x6C;
			return data;
		}
	}

	/**
	 * Builds a six-byte block, separate from XorBlock3A and XorBlock6B.
	 */
	public static class XorBlock6C {
		public static Object getData() {
			byte[] data = new byte[6];
			data[0] = 84;
			data[0] ^= 0x30;
			data[1] = 63;
			data[1] ^= 0x5B;
			data[2] = 38;
			data[2] ^= 0x47;
			data[3] = 59;
			data[3] ^= 0x57;
			data[4] = 97;
			data[4] ^= 0x01;
			data[5] = 42;
			data[5] ^= 0x4A;
			return data;
		}
	}

	/**
	 * Builds a 19-byte block.
	 */
	public static class XorBlock19 {
		public static Object getData() {
			byte[] data = new byte[19];
			data[0] = 1;
			data[0] ^= 0x60;
			data[1] = 11;
			data[1] ^= 0x64;
			data[2] = 45;
			data[2] ^= 0x4B;
			data[3] = 59;
			data[3] ^= 0x4A;
			data[4] = 48;
			data[4] ^= 0x5B;
			data[5] = 51;
			data[5] ^= 0x5F;
			data[6] = 64;
			data[6] ^= 0x22;
			data[7] = 41;
			// XOR with 0x00 leaves 41 unchanged. decodeString then XORs it with 7.
			data[7] ^= 0x00;
			data[8] = 69;
			data[8] ^= 0x38;
			data[9] = 11;
			data[9] ^= 0x76;
			data[10] = 48;
			data[10] ^= 0x53;
			data[11] = 25;
			data[11] ^= 0x7E;
			data[12] = 107;
			data[12] ^= 0x49;
			data[13] = 56;
			data[13] ^= 0x77;
			data[14] = 51;
			data[14] ^= 0x5C;
			data[15] = 9;
			data[15] ^= 0x75;
			data[16] = 98;
			data[16] ^= 0x17;
			data[17] = 24;
			data[17] ^= 0x3F;
			data[18] = 12;
			data[18] ^= 0x2A;
			return data;
		}
	}

	/**
	 * Builds a 16-byte block.
	 */
	public static class XorBlock16 {
		public static Object getData() {
			byte[] data = new byte[16];
			data[0] = 84;
			data[0] ^= 0x3E;
			data[1] = 12;
			data[1] ^= 0x6C;
			data[2] = 27;
			data[2] ^= 0x6F;
			data[3] = 43;
			data[3] ^= 0x49;
			data[4] = 106;
			data[4] ^= 0x40;
			data[5] = 88;
			data[5] ^= 0x31;
			data[6] = 7;
			data[6] ^= 0x60;
			data[7] = 94;
			data[7] ^= 0x37;
			data[8] = 117;
			data[8] ^= 0x1A;
			data[9] = 19;
			data[9] ^= 0x34;
			data[10] = 43;
			data[10] ^= 0x72;
			data[11] = 75;
			data[11] ^= 0x34;
			data[12] = 87;
			data[12] ^= 0x29;
			data[13] = 50;
			data[13] ^= 0x56;
			data[14] = 10;
			data[14] ^= 0x6A;
			data[15] = 97;
			data[15] ^= 0x09;
			return data;
		}
	}

	// Decodes a byte block in place by XORing each byte with its index (low 7 bits) and builds a String from it.
	public static Object decodeString(final Object dataObj) {
		// A null argument fails at data.length below with a NullPointerException. Anything other
		// than a byte[] fails here with a ClassCastException. Both are thrown before any byte is
		// touched.
		byte[] data = (byte[]) dataObj;
		// An empty array skips the loop and yields an empty String.
		final int len = data.length;
		for (int i = 0; i < len; i++) {
			// This changes the caller's array in place rather than a copy. A second call on the
			// same array XORs every index back out and undoes the first. The getData methods
			// allocate a new array on each call, so decoding one of their results never affects a
			// later getData call. The mask keeps the key in 0..127, so indices wrap every 128
			// bytes. For example, index 5 gets key 5, index 130 gets key 2 (130 & 0x7F), and index
			// 391 gets key 7.
			data[i] ^= (i & 0x7F);
		}
		try {
			// This is the same as new String(data), which decodes with the platform default
			// charset. Every block shown has a literal and a constant below 0x80, and so does the
			// index key. Their XOR therefore stays in 0..127, and those bytes come out the same
			// under UTF-8 or ISO-8859-1.
			return String.class.getConstructor(byte[].class).newInstance(data);
		} catch (Exception e) {
			// Reflection failures are checked exceptions, so they are wrapped here. That includes
			// a constructor exception surfacing as InvocationTargetException. Callers see only an
			// unchecked RuntimeException with the cause attached.
			throw new RuntimeException(e);
		}
	}

	// The role names ReflectionHelper uses, joined to the blocks by block length and by where each
	// block sits in this file (blocks of one role group lie together); no block was decoded.
	public static class RETHROW_CLASS extends XorBlock34 {}
	public static class CHECKER_CLASS extends XorBlock23A {}
	public static class FACTORY_METHOD extends XorBlock11A {}
	public static class FEED_METHOD extends XorBlock3A {}
	public static class RESULT_METHOD extends XorBlock6B {}
	public static class INIT_METHOD extends XorBlock10 {}
	public static class INIT_TYPE extends XorBlock23B {}
	public static class CONVERT_METHOD extends XorBlock8 {}
	public static class WRAPPER_TYPE extends XorBlock26 {}
	public static class DATA_CLASS extends XorBlock2 {}
	public static class WRAPPER_CLASS extends XorBlock37 {}
	public static class FACTORY_ARGUMENT extends XorBlock3B {}
	public static class FACTORY_CLASS extends XorBlock24 {}
	public static class CREATE_METHOD extends XorBlock14 {}
	public static class CHECKER_ARGUMENT extends XorBlock11B {}
	public static class INT_TYPE extends XorBlock3B2 {}
	public static class INVOKE_METHOD extends XorBlock6C {}
	public static class INVOKE_CLASS extends XorBlock19 {}
	public static class TEXT_CLASS extends XorBlock16 {}

	public static Object decode(final Object dataObj) {
		return decodeString(dataObj);
	}
}
