package com.drarenor.app.service;

/**
 * A file parameter of a service method.
 */
public class DWFile {
}
