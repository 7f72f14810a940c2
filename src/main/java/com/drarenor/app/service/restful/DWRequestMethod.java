/*
 * The HTTP verbs that a service model can name.
 */
package com.drarenor.app.service.restful;

public enum DWRequestMethod {
    GET, POST, PUT, DELETE
}
