package com.renbevia.zipservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class ZipHelperTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Entries as alternating name and content; a byte[] content is written as it is. */
	private static byte[] zip(Object... entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				Object content = entries[i + 1];
				zip.write(content instanceof byte[] bytes ? bytes : content.toString().getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	private static JsonNode parse(byte[] zip, String validExtensions) throws Exception {
		return MAPPER.readTree(ZipHelper.parseZip(Base64.getEncoder().encodeToString(zip), validExtensions));
	}

	private static String decoded(JsonNode file) {
		return new String(Base64.getDecoder().decode(file.get("data").asText()), StandardCharsets.UTF_8);
	}

	@Test
	void listsNestedFilesAndMarksThemByExtension() throws Exception {
		byte[] inner = zip("deep/b.PDF", "pdf content", "c.txt", "text");
		JsonNode files = parse(zip("folder/", "", "folder/a.txt", "alpha", "inner.zip", inner), " TXT, pdf ,");

		assertEquals(3, files.size());
		assertEquals("a.txt", files.get(0).get("fileName").asText());
		assertTrue(files.get(0).get("valid").asBoolean());
		assertEquals("alpha", decoded(files.get(0)));
		assertEquals("b.PDF", files.get(1).get("fileName").asText());
		assertEquals("pdf", files.get(1).get("extension").asText());
		assertEquals("pdf content", decoded(files.get(1)));

		JsonNode onlyPdf = parse(zip("a.txt", "alpha", "b.pdf", "beta", "noextension", "x"), "pdf");
		assertFalse(onlyPdf.get(0).get("valid").asBoolean());
		assertTrue(onlyPdf.get(0).get("data").isNull());
		assertTrue(onlyPdf.get(1).get("valid").asBoolean());
		assertFalse(onlyPdf.get(2).get("valid").asBoolean());

		JsonNode all = parse(zip("a.txt", "alpha", "noextension", "x"), "");
		assertTrue(all.get(0).get("valid").asBoolean() && all.get(1).get("valid").asBoolean());
	}

	@Test
	void followsNestedZipsFourLevelsDeep() throws Exception {
		byte[] nested = zip("level5.txt", "5");
		for (int level = 4; level >= 0; level--) {
			nested = zip("level" + level + ".txt", level, "next.zip", nested);
		}
		List<String> names = new ArrayList<>();
		parse(nested, "txt").forEach(file -> names.add(file.get("fileName").asText()));
		assertEquals(List.of("level0.txt", "level1.txt", "level2.txt", "level3.txt", "level4.txt"), names);
	}

	@Test
	void readsAZipWithoutCentralDirectoryAsAStream() throws Exception {
		byte[] complete = zip("a.txt", "alpha", "b.txt", "beta");
		// Cut off the central directory, which ZipFile needs and ZipInputStream does not
		int centralDirectory = -1;
		for (int i = 0; i < complete.length - 3; i++) {
			if (complete[i] == 'P' && complete[i + 1] == 'K' && complete[i + 2] == 1 && complete[i + 3] == 2) {
				centralDirectory = i;
				break;
			}
		}
		JsonNode files = parse(Arrays.copyOf(complete, centralDirectory), "txt");
		assertEquals(2, files.size());
		assertEquals("beta", decoded(files.get(1)));
	}

	@Test
	void refusesAZipThatUnpacksPastOneHundredMegabytes() throws Exception {
		// Each file stays under the limit, together with the nested one they pass it
		byte[] sixtyMegabytes = new byte[60 * 1024 * 1024];
		byte[] zip = zip("a.txt", sixtyMegabytes, "inner.zip", zip("b.txt", sixtyMegabytes));
		String base64 = Base64.getEncoder().encodeToString(zip);
		Exception refused = assertThrows(Exception.class, () -> ZipHelper.parseZip(base64, "txt"));
		assertTrue(refused.getMessage().contains("bytes when unpacked"), refused.getMessage());
	}

	@Test
	void refusesEmptyBase64() {
		assertThrows(IllegalArgumentException.class, () -> ZipHelper.parseZip(" ", "txt"));
	}

	@Test
	void dummyPrintsItsGreeting() {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			Dummy.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		assertEquals("Hello world", out.toString(StandardCharsets.UTF_8).trim());
	}
}
