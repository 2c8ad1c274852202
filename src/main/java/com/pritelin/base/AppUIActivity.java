/*
 * onCreate sets the content, creates and attaches the presenter, registers the activity in
 * ActivityStack, then calls initView and initData, so both run with the views and the presenter
 * ready. onDestroy undoes the attach and the registration.
 */
package com.pritelin.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.ParameterizedType;

import mvp.ActivityStack;
import mvp.ConnectionCallbacks;
import mvp.PresenterHolder;

/**
 * Base of the app's screens: a view binding VB, a presenter P and its view V. A layout id of 0
 * means that VB's static inflate(LayoutInflater) makes the content.
 */
public abstract class AppUIActivity<VB, V extends ConnectionCallbacks, P extends PresenterHolder<V>>
        extends FragmentActivity implements View.OnClickListener {

    public VB binding;
    public P presenter;

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public abstract PresenterHolder<V> createPresenter();

    public abstract ConnectionCallbacks getViewCallbacks();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        } else {
            // Argument 0 of the concrete class's generic superclass is taken as the binding class,
            // so the subclass must extend AppUIActivity directly with concrete type arguments.
            // Example: with MainBinding there, its static inflate runs through invoke(null, ...)
            // and its getRoot becomes the content view.
            try {
                Class<?> bindingClass = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass())
                        .getActualTypeArguments()[0];
                binding = (VB) bindingClass.getMethod("inflate", LayoutInflater.class).invoke(null, getLayoutInflater());
                setContentView((View) bindingClass.getMethod("getRoot").invoke(binding));
            } catch (ReflectiveOperationException e) {
                // Any failure to find or call inflate or getRoot stops onCreate with this
                // exception.
                throw new IllegalStateException("No view binding for " + getClass().getName(), e);
            }
        }
        presenter = (P) createPresenter();
        presenter.attach((V) getViewCallbacks());
        ActivityStack.getInstance().add(this);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        presenter.detach();
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }
}
