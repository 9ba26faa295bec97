/*
 * Decodes a base64 document, chooses a parser from the file name's extension, and returns a
 * DocumentPropertiesResponse with a creation date, a last-modified date and an estimated byte
 * size. extractProperties checks the inputs and decodes them into an in-memory stream. It then
 * hands that stream, together with the original base64 text, to extractPropertiesFromStream, which
 * sends it to one per-format reader built on PDFBox, Apache POI or metadata-extractor. Each reader
 * turns its own parse failures into an error response with a format-specific code, so the outer
 * catch blocks only see exceptions raised elsewhere. Both success and error responses take their
 * size from the base64 text length, not from the decoded bytes.
 */
package com.renbevia.DocProperties;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.file.FileSystemDirectory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main logic for extracting document properties
 */
public class DocumentPropertiesExtractor {
    
    private static final Logger logger = LoggerFactory.getLogger(DocumentPropertiesExtractor.class);
    
    // Error codes
    public static final String ERROR_INVALID_BASE64 = "INVALID_BASE64";
    /**
     * Returned by extractPropertiesFromStream when the lower-cased name matches none of its
     * extension checks, for example "notes.txt" or a name with no dot.
     */
    public static final String ERROR_UNSUPPORTED_FILE_TYPE = "UNSUPPORTED_FILE_TYPE";
    public static final String ERROR_PDF_PROCESSING = "PDF_PROCESSING_ERROR";
    public static final String ERROR_OFFICE_DOCUMENT_PROCESSING = "OFFICE_DOCUMENT_PROCESSING_ERROR";
    public static final String ERROR_IMAGE_PROCESSING = "IMAGE_PROCESSING_ERROR";
    public static final String ERROR_GENERAL_PROCESSING = "GENERAL_PROCESSING_ERROR";
    public static final String ERROR_NO_CREATION_DATE = "NO_CREATION_DATE";
    public static final String ERROR_NO_MODIFICATION_DATE = "NO_MODIFICATION_DATE";
    
    /**
     * Main method to extract document properties from base64 input
     * @param base64 Base64 encoded content of the document
     * @param fileName Required file name with extension (e.g., report.pdf)
     * @return DocumentPropertiesResponse with extracted properties
     */
    public static DocumentPropertiesResponse extractProperties(String base64, String fileName) {
        try {
            // Validate inputs
            if (base64 == null || base64.trim().isEmpty()) {
                // An empty string is passed instead of the original base64 value, so that
                // createErrorResponse can compute a size without dereferencing null. A
                // whitespace-only input such as "   " also reaches this branch and reports size 0.
                return createErrorResponse(ERROR_INVALID_BASE64, "Base64 input is null or empty", "", "unknown");
            }
            
            if (fileName == null || fileName.trim().isEmpty()) {
                // A missing file name is reported under the INVALID_BASE64 code too. The size is
                // still computed from the base64 text, which is known to be non-empty at this
                // point.
                return createErrorResponse(ERROR_INVALID_BASE64, "FileName is null or empty", base64, "unknown");
            }
            
            // Convert base64 to input stream
            InputStream inputStream = base64ToInputStream(base64);
            // base64ToInputStream returns null only when the basic decoder rejects the text, for
            // example because of embedded line breaks or a wrong padding length.
            if (inputStream == null) {
                return createErrorResponse(ERROR_INVALID_BASE64, "Failed to decode base64 input", base64, fileName);
            }
            
            // Determine file type and extract properties
            DocumentPropertiesResponse response = extractPropertiesFromStream(inputStream, fileName, base64);
            
            // This is logged for whatever extractPropertiesFromStream returns, including the error
            // responses it builds for unsupported types or parse failures.
            logger.info("Document properties extracted successfully for file: {}", fileName);
            return response;
            
        } catch (Exception e) {
            logger.error("Error extracting document properties for file: {}", fileName, e);
            // If fileName is null here, it is passed on as null; the null checks above return
            // early, so this catch sees a null name only in theory.
            return createErrorResponse(ERROR_GENERAL_PROCESSING, "General processing error: " + e.getMessage(), base64, fileName);
        }
    }
    
    /**
     * Extracts properties from input stream based on file extension
     */
    private static DocumentPropertiesResponse extractPropertiesFromStream(InputStream inputStream, String fileName, String base64) {
        // Normalize file name for case-insensitive extension checking
        String normalizedFileName = fileName.toLowerCase().trim();
        
        try {
            // The checks run against a lower-cased, trimmed copy, so "Report.PDF " matches ".pdf".
            // The original fileName, with its case and spaces, is still what goes into the
            // response. ".xlsx" cannot satisfy endsWith(".xls"), so the order of the Office
            // branches does not change the outcome.
            if (normalizedFileName.endsWith(".pdf")) {
                return extractPdfProperties(inputStream, fileName, base64);
            } else if (normalizedFileName.endsWith(".xlsx") || 
                      normalizedFileName.endsWith(".docx") || 
                      normalizedFileName.endsWith(".pptx")) {
                return extractXmlDocumentProperties(inputStream, fileName, base64);
            } else if (normalizedFileName.endsWith(".xls")) {
                return extractXlsProperties(inputStream, fileName, base64);
            } else if (normalizedFileName.endsWith(".doc")) {
                return extractDocProperties(inputStream, fileName, base64);
            } else if (normalizedFileName.endsWith(".ppt")) {
                return extractPptProperties(inputStream, fileName, base64);
            } else if (normalizedFileName.matches(".*\\.(jpg|jpeg|png)")) {
                return extractImageProperties(inputStream, fileName, base64);
            } else {
                return createErrorResponse(ERROR_UNSUPPORTED_FILE_TYPE, 
                    "Unsupported file type: " + fileName, base64, fileName);
            }
        } catch (Exception e) {
            logger.error("Error processing file: {}", fileName, e);
            return createErrorResponse(ERROR_GENERAL_PROCESSING, 
                "Error processing file: " + e.getMessage(), base64, fileName);
        }
    }
    
    /**
     * Extracts properties from PDF files using PDFBox
     */
    private static DocumentPropertiesResponse extractPdfProperties(InputStream inputStream, String fileName, String base64) {
        // All remaining bytes are read into an array before parsing. The try-with-resources closes
        // the PDDocument even when a property read throws.
        try (PDDocument document = Loader.loadPDF(inputStream.readAllBytes())) {
            PDDocumentInformation info = document.getDocumentInformation();
            
            // Get file size from base64
            long fileSize = calculateFileSize(base64);
            
            // Extract creation date from the document information
            Date creationDate = extractCreationDateFromPdfMetadata(info)
                .orElse(null);
            
            // Get last modified date from modification date
            Date lastModifiedDate = info.getModificationDate() != null ? 
                info.getModificationDate().getTime() : null;
            
            // Either date may stay null when the PDF's information dictionary lacks that entry;
            // the response is still a success.
            DocumentPropertiesResponse response = DocumentPropertiesResponse.success(fileName);
            response.setCreationDate(creationDate);
            response.setLastModifiedDate(lastModifiedDate);
            response.setFileSize(fileSize);
            
            return response;
            
        } catch (Exception e) {
            logger.error("Failed to process PDF: {}", e.getMessage(), e);
            return createErrorResponse(ERROR_PDF_PROCESSING, "Error: " + e.getMessage(), base64, fileName);
        }
    }
    
    /**
     * Extracts properties from XML-based Office documents (XLSX, DOCX, PPTX)
     */
    private static DocumentPropertiesResponse extractXmlDocumentProperties(InputStream inputStream, String fileName, String base64) {
        // Apache POI's OPC layer reads the stream as a zip package. A .docx name with non-zip
        // content fails here and yields OFFICE_DOCUMENT_PROCESSING_ERROR.
        try (OPCPackage pkg = OPCPackage.open(inputStream)) {
            PackageProperties props = pkg.getPackageProperties();
            
            // Get file size from base64
            long fileSize = calculateFileSize(base64);
            
            // Extract creation date (Created property)
            Date creationDate = null;
            Date lastModifiedDate = null;
            
            // The package properties return Optional values; an absent Created or Modified entry
            // leaves the matching date null.
            if (props.getCreatedProperty().isPresent()) {
                creationDate = props.getCreatedProperty().get();
            }
            
            if (props.getModifiedProperty().isPresent()) {
                lastModifiedDate = props.getModifiedProperty().get();
            }
            
            DocumentPropertiesResponse response = DocumentPropertiesResponse.success(fileName);
            response.setCreationDate(creationDate);
            response.setLastModifiedDate(lastModifiedDate);
            response.setFileSize(fileSize);
            
            return response;
            
        } catch (Exception e) {
            logger.error("Failed to process XML document: {}", e.getMessage(), e);
            return createErrorResponse(ERROR_OFFICE_DOCUMENT_PROCESSING, "Error: " + e.getMessage(), base64, fileName);
        }
    }
    
    /**
     * Extracts properties from legacy XLS files using Apache POI HSSF
     */
    private static DocumentPropertiesResponse extractXlsProperties(InputStream inputStream, String fileName, String base64) {
        // The workbook is opened but nothing is read from it, so the only effect of parsing is
        // that unreadable bytes become an error response. A successful result carries just the
        // name and size.
        try (HSSFWorkbook workbook = new HSSFWorkbook(inputStream)) {
            // Get file size from base64
            long fileSize = calculateFileSize(base64);
            
            // No dates are read from legacy XLS files
            DocumentPropertiesResponse response = DocumentPropertiesResponse.success(fileName);
            response.setFileSize(fileSize);
            
            return response;
            
        } catch (Exception e) {
            logger.error("Failed to process XLS: {}", e.getMessage(), e);
            return createErrorResponse(ERROR_OFFICE_DOCUMENT_PROCESSING, "Error: " + e.getMessage(), base64, fileName);
        }
    }
    
    /**
     * Extracts properties from legacy DOC files using Apache POI HWPF
     */
    private static DocumentPropertiesResponse extractDocProperties(InputStream inputStream, String fileName, String base64) {
        try (HWPFDocument document = new HWPFDocument(inputStream)) {
            // Get file size from base64
            long fileSize = calculateFileSize(base64);
            
            // Try to extract basic properties from summary information
            SummaryInformation summaryInfo = document.getSummaryInformation();
            Date creationDate = null;
            Date lastModifiedDate = null;
            
            // A null summary leaves both dates null while still returning success. Each date is
            // also null-checked on its own.
            if (summaryInfo != null) {
                if (summaryInfo.getCreateDateTime() != null) {
                    creationDate = summaryInfo.getCreateDateTime();
                }
                if (summaryInfo.getLastSaveDateTime() != null) {
                    lastModifiedDate = summaryInfo.getLastSaveDateTime();
                }
            }
            
            DocumentPropertiesResponse response = DocumentPropertiesResponse.success(fileName);
            response.setCreationDate(creationDate);
            response.setLastModifiedDate(lastModifiedDate);
            response.setFileSize(fileSize);
            
            return response;
            
        } catch (Exception e) {
            logger.error("Failed to process DOC: {}", e.getMessage(), e);
            return createErrorResponse(ERROR_OFFICE_DOCUMENT_PROCESSING, "Error: " + e.getMessage(), base64, fileName);
        }
    }
    
    /**
     * Extracts properties from legacy PPT files using Apache POI HSLF
     */
    private static DocumentPropertiesResponse extractPptProperties(InputStream inputStream, String fileName, String base64) {
        // As with XLS, the slide show is parsed only to confirm the bytes are readable, and no
        // dates are set.
        try (HSLFSlideShow slideShow = new HSLFSlideShow(inputStream)) {
            // Get file size from base64
            long fileSize = calculateFileSize(base64);
            
            // No dates are read from legacy PPT files
            DocumentPropertiesResponse response = DocumentPropertiesResponse.success(fileName);
            response.setFileSize(fileSize);
            
            return response;
            
        } catch (Exception e) {
            logger.error("Failed to process PPT: {}", e.getMessage(), e);
            return createErrorResponse(ERROR_OFFICE_DOCUMENT_PROCESSING, "Error: " + e.getMessage(), base64, fileName);
        }
    }
    
    /**
     * Extracts properties from image files using metadata-extractor
     */
    private static DocumentPropertiesResponse extractImageProperties(InputStream inputStream, String fileName, String base64) {
        // Only ImageProcessingException and IOException are caught here. Any other runtime
        // exception reaches the dispatcher's catch and is reported as GENERAL_PROCESSING_ERROR
        // instead of IMAGE_PROCESSING_ERROR.
        try {
            // Try to read EXIF metadata
            Metadata metadata = ImageMetadataReader.readMetadata(inputStream);
            
            // Get file size from base64
            long fileSize = calculateFileSize(base64);
            
            Date creationDate = null;
            Date lastModifiedDate = null;
            
            // Try to get creation date from EXIF
            ExifSubIFDDirectory exifDirectory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (exifDirectory != null) {
                // The EXIF original date becomes the creation date and the digitized date becomes
                // the last-modified date. Either can be null if its tag is absent.
                creationDate = exifDirectory.getDateOriginal();
                lastModifiedDate = exifDirectory.getDateDigitized();
            }
            
            // If no EXIF date, try file system directory
            if (creationDate == null) {
                // This fallback only fills the creation date; the last-modified date stays as it
                // was set from EXIF, or null.
                FileSystemDirectory fileSystemDirectory = metadata.getFirstDirectoryOfType(FileSystemDirectory.class);
                if (fileSystemDirectory != null) {
                    creationDate = fileSystemDirectory.getDate(FileSystemDirectory.TAG_FILE_MODIFIED_DATE);
                }
            }
            
            DocumentPropertiesResponse response = DocumentPropertiesResponse.success(fileName);
            response.setCreationDate(creationDate);
            response.setLastModifiedDate(lastModifiedDate);
            response.setFileSize(fileSize);
            
            return response;
            
        } catch (ImageProcessingException | IOException e) {
            logger.error("Failed to process image: {}", e.getMessage(), e);
            return createErrorResponse(ERROR_IMAGE_PROCESSING, "Error: " + e.getMessage(), base64, fileName);
        }
    }
    
    /**
     * Creates error response with given code and message
     */
    private static DocumentPropertiesResponse createErrorResponse(String errorCode, String message, String base64, String fileName) {
        // The error factory supplies the status, code and message. Size and file name are added
        // afterwards so that error results carry the same fields as successful ones.
        DocumentPropertiesResponse response = DocumentPropertiesResponse.error(errorCode, message);
        response.setFileSize(calculateFileSize(base64));
        response.setFileName(fileName);
        return response;
    }
    
    /**
     * Converts base64 string to input stream
     */
    private static InputStream base64ToInputStream(String base64) {
        try {
            // The basic decoder accepts only the standard alphabet with no whitespace. URL-safe
            // characters or line-wrapped input raise IllegalArgumentException, which is mapped to
            // null.
            byte[] decodedBytes = Base64.getDecoder().decode(base64);
            return new ByteArrayInputStream(decodedBytes);
        } catch (IllegalArgumentException e) {
            logger.error("Invalid base64 string: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Calculates file size from base64 string
     * Base64 encoding increases size by ~33%, so we calculate original size
     */
    private static long calculateFileSize(String base64) {
        // The estimate counts every character, padding included, and the cast truncates. For
        // example, "SGk=" (length 4) gives 3, although it decodes to 2 bytes, and length 6 gives
        // 4.5, truncated to 4.
        return (long) (base64.length() * 0.75);
    }
    
    /**
     * Extracts creation date from the PDDocumentInformation of a PDF
     */
    private static Optional<Date> extractCreationDateFromPdfMetadata(PDDocumentInformation info) {
        // PDFBox returns the creation date as a Calendar; getTime converts it to the Date type
        // that the response setters take.
        if (info.getCreationDate() != null) {
            return Optional.of(info.getCreationDate().getTime());
        }
        
        // If no creation date found, return empty
        return Optional.empty();
    }
}
