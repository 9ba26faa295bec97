/*
 * Turns a Base64-encoded ZIP into a pretty-printed JSON array of FileDTO records, one per
 * non-directory entry. parseZip decodes the input and builds the extension filter. It first reads
 * the archive through ZipFile, backed by a temporary file, and if that throws it rereads the same
 * bytes through ZipInputStream. Both paths open entries ending in "zip" recursively up to a depth
 * limit instead of listing them. They read, count and Base64-encode only the content of accepted
 * entries. A shared AtomicLong caps the total bytes unpacked during one pass.
 */
package com.renbevia.zipservice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipHelper {

	/**
	 * Matched case-insensitively against each entry's extension; such entries are expanded in
	 * place and never appear as records themselves.
	 */
	private static final String ZIP = "zip";
	// Most bytes that one parse unpacks into memory, nested ZIPs included; past it the ZIP is refused
	private static final long MAX_UNZIPPED_BYTES = 100L * 1024 * 1024;

    /**
     * Returns the JSON array; validExtensions is a comma-separated filter, and null or blank means
     * every extension is accepted.
     */
    public static String parseZip(String base64String, String validExtensions) throws Exception {
    	
    	if (base64String == null || base64String.trim().isEmpty()) {
            throw new IllegalArgumentException("Base64 string not allowed to be empty");
        }

    	
    	//Formatting the extensions
    	Map<String, String> mapExtensions = new HashMap<String, String>();
    	
    	// Example: " PDF, txt ,," becomes keys "pdf" and "txt". Empty pieces are dropped, so a
    	// file with no extension is rejected whenever a filter is given.
    	if(validExtensions!=null && validExtensions.trim().length()>0) {
    		
    		validExtensions = validExtensions.toLowerCase();
    		
    		String[] extensions = validExtensions.split(",");
    		
			for (int i = 0; i < extensions.length; i++) {
				if(extensions[i].trim().length()>0) {
					// Only the keys are consulted later; the untrimmed value is never read.
					mapExtensions.put(extensions[i].trim(), extensions[i]);
				}
			}
    	}    	
    	
        // Decoding happens outside the try, so malformed Base64 surfaces as the decoder's
        // IllegalArgumentException and no fallback is attempted.
        byte[] zipBytes = Base64.getDecoder().decode(base64String);
        
        // Any exception triggers the fallback, including the size limit. The stream path starts
        // its own counter from zero.
        try {
            // First attempt - use ZipFile
            return parseZipWithZipFile(zipBytes, mapExtensions);
        } catch (Exception e) {
            // Fallback to ZipInputStream if ZipFile fails
            try {
                return parseZipWithZipInputStream(zipBytes, mapExtensions);
            } catch (Exception e2) {
                throw new Exception("Failed to parse ZIP file with both methods: " + e.getMessage() + "; " + e2.getMessage());
            }
        }
	}

	
	//Eerste methode voor het inlezen van de ZIP, via ZipFile
	private static String parseZipWithZipFile(byte[] zipBytes, Map<String, String> extensions) throws Exception {
        // One counter for this whole pass, passed into every nested level so the limit covers the
        // sum of all archives.
        AtomicLong unzipped = new AtomicLong();
        // Create a temporary file for the zip content
        File tempFile = File.createTempFile("zip_", ".zip");
        
        // ZipFile reads from a file on disk, so the decoded bytes are written to a temporary file
        // first.
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            fos.write(zipBytes);
        }
        
        List<FileDTO> result = new ArrayList<FileDTO>();
        
        try (ZipFile zipFile = new ZipFile(tempFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                
                if (!entry.isDirectory()) {
                    // The name after the last "/" is kept, so "a/b/report.PDF" yields file name
                    // "report.PDF" and extension "pdf". "archive.tar.gz" yields "gz", and "README"
                    // yields "".
                    String[] fileNames = entry.getName().split("/");
                    String fileName = fileNames[fileNames.length - 1];
                    
                    String extension = "";
                    
                    if(fileName.contains(".")) {
                    	fileNames = fileName.split("\\.");
                    	extension = fileNames[fileNames.length - 1].toLowerCase(); 
                    }
                    
                    // Check if it's a nested zip file
                    if (ZIP.equalsIgnoreCase(extension)) {
                        // Extract nested zip content
                        try (InputStream is = zipFile.getInputStream(entry)) {
                            // The nested archive is buffered whole in memory; its compressed bytes
                            // count toward the limit now, and its inflated entries count again
                            // inside the recursion.
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = is.read(buffer)) > 0) {
                                countUnzipped(unzipped, len);
                                out.write(buffer, 0, len);
                            }
                            
                            // Recursively process the nested zip
                            result.addAll(readFilesInZipRecursive(out.toByteArray(), extensions, 1, unzipped));
                        }
                    } else {
                        FileDTO filedto = new FileDTO();
                        filedto.setFileName(fileName);
                        // ZipEntry.getTime returns -1 when the entry has no time, which gives a
                        // Date one millisecond before the epoch.
                        filedto.setCreationTime(new Date(entry.getTime()));
                        filedto.setExtension(extension);
                        
                        // Rejected entries are still listed with valid=false, but their content is
                        // never read, so they carry no data and add nothing to the counter.
                        if(!extensions.isEmpty() && extensions.containsKey(extension) == false) {
                        	filedto.setValid(false);
                        } else {
                        	filedto.setValid(true);
                        	// Read the file content
                            try (InputStream is = zipFile.getInputStream(entry)) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                int len;
                                while ((len = is.read(buffer)) > 0) {
                                    countUnzipped(unzipped, len);
                                    out.write(buffer, 0, len);
                                }
                                filedto.setData(Base64.getEncoder().encodeToString(out.toByteArray()));
                            }
                        }
                        result.add(filedto);
                    }
                }
            }
        } finally {
            // Runs on success and on failure, so the temporary file is removed before the fallback
            // or the error.
            tempFile.delete();
        }

        return mapResult2JSON(result);
    }

	
	//Tweede methode voor het inlezen van de ZIP, via ZipInputStream
	private static String parseZipWithZipInputStream(byte[] zipBytes, Map<String, String> extensions) throws Exception {
        // 1. Creating the InputStream from the decoded ZIP bytes
        ByteArrayInputStream inputStream = new ByteArrayInputStream(zipBytes);

        // 2. Creating ZipInputStream for zip data (using recursion to read all files)
        ZipInputStream zipStream = new ZipInputStream(inputStream);

        // The stream path treats the top archive as level 0, so it reads levels 0 to 4. The
        // ZipFile path starts nested archives at 1.
        List<FileDTO> result = readFilesInZip(zipStream, extensions,0, new AtomicLong());

        return mapResult2JSON(result);
	}
	
	
	//Method for recursively reading in the ZIP files while using ZipFile
    private static List<FileDTO> readFilesInZipRecursive(byte[] zipBytes, Map<String, String> extensions, int level, AtomicLong unzipped) throws Exception {
        
        // Maximum of 5 recursions
        if (level >= 5) {
            // A nested archive at level 5 or deeper is dropped silently with no record, so with
            // the ZipFile path only four nested layers are read.
            return new ArrayList<FileDTO>();
        }
        
    	// Create a temporary file for the zip content
        File tempFile = File.createTempFile("nested_zip_" + level + "_", ".zip");
        
        // Each nesting level gets its own temporary file, deleted in the finally below before this
        // call returns.
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            fos.write(zipBytes);
        }
        
        List<FileDTO> result = new ArrayList<FileDTO>();
        
        try (ZipFile zipFile = new ZipFile(tempFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                
                if (!entry.isDirectory()) {
                    String[] fileNames = entry.getName().split("/");
                    String fileName = fileNames[fileNames.length - 1];
                    String extension = "";
                    
                    if(fileName.contains(".")) {
                    	fileNames = fileName.split("\\.");
                    	extension = fileNames[fileNames.length - 1].toLowerCase();
                    }
                    
                 // Check if it's a nested zip file
                    if (ZIP.equalsIgnoreCase(extension)) {
                        // Extract nested zip content
                        try (InputStream is = zipFile.getInputStream(entry)) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = is.read(buffer)) > 0) {
                                countUnzipped(unzipped, len);
                                out.write(buffer, 0, len);
                            }
                            
                            // Recursively process the nested zip
                            result.addAll(readFilesInZipRecursive(out.toByteArray(), extensions, level + 1, unzipped));
                        }
                    } else {
                        FileDTO filedto = new FileDTO();
                        filedto.setFileName(fileName);
                        filedto.setCreationTime(new Date(entry.getTime()));
                        filedto.setExtension(extension);
                        
                        if(!extensions.isEmpty() && extensions.containsKey(extension) == false) {
                        	filedto.setValid(false);
                        } else {
                        	filedto.setValid(true);
                        	// Read the file content
                            try (InputStream is = zipFile.getInputStream(entry)) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                int len;
                                while ((len = is.read(buffer)) > 0) {
                                    countUnzipped(unzipped, len);
                                    out.write(buffer, 0, len);
                                }
                                filedto.setData(Base64.getEncoder().encodeToString(out.toByteArray()));
                            }
                        }
                        result.add(filedto);
                    }
                }
            }
        } finally {
            tempFile.delete();
        }
        
        return result;
    }
    
    
    //Method for recursively reading in the ZIP files while using ZipInputStream
	private static List<FileDTO> readFilesInZip(ZipInputStream zipStream, Map<String, String> extensions, int level, AtomicLong unzipped) throws Exception {
		
		// Reads entries in stream order from zipStream and closes it before returning. Nested
		// archives are wrapped in a new ZipInputStream and handled by recursion.
		List<FileDTO> result = new ArrayList<FileDTO>();
        ZipEntry entry = null;
        FileDTO filedto = null;
        int len = 0;
        byte[] buffer = new byte[1024];

        // Maximum of 5 recursions
        if (level < 5) { 
        	
            //Loop through all files
        	while ((entry = zipStream.getNextEntry()) != null) {
        		// Directory entries produce no record, but closeEntry below still runs for them.
        		if(entry.isDirectory()==false) {
        			
	                String[] fileNames = entry.getName().split("/");
	                String fileName = fileNames[fileNames.length-1];
	                String extension = "";
	                
	                if(fileName.contains(".")) {
	                	fileNames = fileName.split("\\.");
	                	extension = fileNames[fileNames.length - 1].toLowerCase(); 
	                }
	                
	                // Check if it's a nested zip
	                if (ZIP.equalsIgnoreCase(extension)) {
	                    // Step 1: Read the nested zip
	                    ByteArrayOutputStream out = new ByteArrayOutputStream();
	                    // ZipInputStream.read returns -1 at the end of the current entry, so this
	                    // loop takes exactly one entry's bytes and not the next one's.
	                    while ((len = zipStream.read(buffer)) > 0) {
	                        countUnzipped(unzipped, len);
	                        out.write(buffer, 0, len);
	                    }

	                    // Step 2: Create a new InputStream from the nested zip and read it
	                    ByteArrayInputStream inputStream = new ByteArrayInputStream(out.toByteArray());
	                    ZipInputStream childZipStream = new ZipInputStream(inputStream);

	                    // Recursively read the nested zip
	                    result.addAll(readFilesInZip(childZipStream, extensions, level + 1, unzipped));
	                    	                    
	                } 
	                else {
	                	filedto = new FileDTO();
	                	filedto.setFileName(fileName);
	                	filedto.setCreationTime(new Date(entry.getTime()));
	                	filedto.setExtension(extension);
	                	
	                	// The same rule as the ZipFile path applies here. An entry left unread is
	                	// skipped past by closeEntry.
	                	if(!extensions.isEmpty() && extensions.containsKey(extension) == false) {
	                		filedto.setValid(false);
	                	} else {
	                		filedto.setValid(true);
	                		
	                    	//We need to read all the content of the file for encoding it in base64
	                    	ByteArrayOutputStream out = new ByteArrayOutputStream();
	                    	while ((len = zipStream.read(buffer)) > 0) {
	                            countUnzipped(unzipped, len);
	                            out.write(buffer, 0, len);
	                        }
	                        
	                        filedto.setData(Base64.getEncoder().encodeToString(out.toByteArray()));
	    	                out.close();
	                	}
	                	
	                    result.add(filedto);
	                }
        		}
        		// Moves the stream past any unread remainder of the entry, so the next
        		// getNextEntry starts at a fresh header.
        		zipStream.closeEntry(); // Close the entry after reading
        	}
        }

        // This also runs when the level is 5 or more; nothing is read then and the list stays
        // empty.
        zipStream.close(); // Close the stream

        return result;
    }
	
	
	//Counts the bytes that one parse unpacks and refuses the ZIP once they pass MAX_UNZIPPED_BYTES
	private static void countUnzipped(AtomicLong unzipped, int len) throws IOException {
		// The limit is 104,857,600 bytes. The running total is checked after each chunk, so a pass
		// stops at the first read that crosses it, and the IOException unwinds every nested level.
		if (unzipped.addAndGet(len) > MAX_UNZIPPED_BYTES) {
			throw new IOException("ZIP content exceeds " + MAX_UNZIPPED_BYTES + " bytes when unpacked");
		}
	}
	
	
	//Method that map the List of FileDTO to a JSON
	private static String mapResult2JSON(List<FileDTO> result) throws JsonProcessingException {

        // Using Jackson to convert DTO result to JSON
        ObjectMapper mapper = new ObjectMapper();

        // Produces an indented JSON array whose fields come from FileDTO's serializable
        // properties; an empty list gives "[ ]".
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
	}
}
