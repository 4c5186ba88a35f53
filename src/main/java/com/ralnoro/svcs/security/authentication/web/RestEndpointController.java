package com.ralnoro.svcs.security.authentication.web;

/**
 * The REST endpoint controller bean. No handler of it is named anywhere, so it maps no URL.
 */
public class RestEndpointController {
}
