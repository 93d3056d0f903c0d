/*
 * A response type with no fields, created through its no-argument constructor.
 */
package ru.lanneria.radio.network.responses;

public class EmptyResponse {

    public EmptyResponse() {
    }

}
