/*
 * Declares a parameter type with no fields or methods.
 */
package com.drarenor.dwapi.dwsys.model;

public class DocumentIdInfoParam {
}
