package com.galdetix.director.data;

/*
 * This location is a "site"
 * abstract for now, since there's a different set of information
 * we might want with this kind of location (controller immediately, ?)
 * however there currently isn't
 */
public interface Site extends Location {
}
