/*
 * Empty abstract subtype of BaseFragment that adds no behaviour of its own.
 */
package ru.lanneria.radio.fragments;

public abstract class BasePlayerFragment extends BaseFragment {

}
