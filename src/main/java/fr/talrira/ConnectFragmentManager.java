/*
 * Keeps a bounded history of paired main and options fragments on top of the support
 * FragmentManager. Each pushed pair gets a fresh UID. The UID goes into the tag stack, the main
 * fragment's State goes into the state stack at the same index, and the two fragments are added
 * under the tags "FRAGMENT_MAIN"+UID and "FRAGMENT_OPTIONS"+UID. Push detaches the previous pair,
 * and popBackStack removes the top pair and reattaches the pair below it. Both stacks are saved by
 * toBundle and rebuilt by the constructor from the same "TAGS" and "STATES" keys.
 */
package fr.talrira;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import fr.talrira.core.App;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.MenuFragment;
import fr.talrira.ui.fragments.MenusFragment;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class ConnectFragmentManager implements fr.talrira.core.Bundleable {
    /**
     * Upper bound on the number of stack entries, the root included; push trims any entry beyond
     * it.
     */
    private final static int BACKSTACK_MAX_DEPTH = 5;

    /**
     * Classification of a main fragment that decides how push treats its history entry.
     */
    private enum State {
        SELECTOR, SELECTOR_STEP, SELECTOR_END_POINT, NORMAL, NO_HISTORY;

        @fr.talrira.core.NotNull
        public static State from(@fr.talrira.core.NotNull Fragment fragment) {
            // Only ItemFragment can produce a non-NORMAL state. The checks run in order, so an
            // item that matches several types gets the first match.
            if (fragment instanceof ItemFragment) {
                final Item item = ((ItemFragment) fragment).getItem();
                if (item instanceof Item.Selector) {
                    return SELECTOR;
                } else if (item instanceof Item.SelectorEndPoint) {
                    return SELECTOR_END_POINT;
                } else if (item instanceof Item.SelectorStep) {
                    return SELECTOR_STEP;
                } else if (item instanceof Item.ConfigurableHistory && ((Item.ConfigurableHistory) item).isHistoryDisabled()) {
                    return NO_HISTORY;
                }
            }
            return NORMAL;
        }

        @fr.talrira.core.NotNull
        public static String[] toStrings(@fr.talrira.core.NotNull List<State> states) {
            // Converts the states to their enum names in order, for storage in a Bundle;
            // fromStrings reverses it.
            String[] strings = new String[states.size()];
            int i = -1;
            for (State state : states) {
                ++i;
                strings[i] = state.name();
            }
            return strings;
        }

        @fr.talrira.core.NotNull
        public static List<State> fromStrings(String[] strings) {
            List<State> states = new ArrayList<>(strings.length);
            for (int i = 0; i < strings.length; ++i) {
                // Enum.valueOf throws IllegalArgumentException for any name that is not a State
                // constant.
                states.add(Enum.valueOf(State.class, strings[i]));
            }
            return states;
        }
    }

    /**
     * Parallel to mStateStack: index i of both describes the same fragment pair, so every push,
     * pop and remove must touch both.
     */
    private final Stack<String> mTagStack;
    private final Stack<State> mStateStack;
    private final FragmentManager mSuperFragmentManager;

    public ConnectFragmentManager(MainActivity activity, Bundle savedInstanceState) {
        mSuperFragmentManager = activity.getSupportFragmentManager();
        mTagStack = new Stack<>();
        mStateStack = new Stack<>();
        // Restores the stacks written by toBundle. A missing array becomes an empty stack rather
        // than a null error.
        if (savedInstanceState != null) {
            String[] tags = savedInstanceState.getStringArray("TAGS");
            mTagStack.addAll(Arrays.asList(tags != null ? tags : new String[0]));
            String[] states = savedInstanceState.getStringArray("STATES");
            mStateStack.addAll(State.fromStrings(states != null ? states : new String[0]));
        }
    }

    /**
     * The transaction is returned uncommitted on purpose; the caller commits it, for example
     * through commitTransaction.
     */
    @SuppressLint("CommitTransaction")
    public FragmentTransaction beginTransaction() {
        return mSuperFragmentManager.beginTransaction();
    }

    public int commitTransaction(FragmentTransaction transaction) {
        return transaction.commit();
    }

    /**
     * Returns the commit identifier of the single transaction that detaches or removes old
     * fragments and adds the new pair.
     */
    public int push(@fr.talrira.core.NotNull Fragment mainFragment, @fr.talrira.core.NotNull Fragment optionsFragment) {
        FragmentTransaction transaction = beginTransaction();
        Fragment mainFrag;
        if (mTagStack.size() > 0) {
            String tag = mTagStack.peek();
            State state = mStateStack.peek();
            // A NO_HISTORY top entry is dropped from both stacks and its fragments are removed,
            // not detached, so popBackStack can never return to it.
            if (state == State.NO_HISTORY) {
                mTagStack.pop();
                mStateStack.pop();
            }
            mainFrag = findFragmentByTag("FRAGMENT_MAIN" + tag);
            if (mainFrag != null) {
                if (state == State.NO_HISTORY) {
                    transaction.remove(mainFrag);
                } else {
                    // A detached fragment stays in the FragmentManager under its tag, which lets
                    // popBackStack find and reattach it later.
                    transaction.detach(mainFrag);
                }
            }
            Fragment optionsFrag = findFragmentByTag("FRAGMENT_OPTIONS" + tag);
            if (optionsFrag != null) {
                if (state == State.NO_HISTORY) {
                    transaction.remove(optionsFrag);
                } else {
                    transaction.detach(optionsFrag);
                }
            }
        }
        String uid = App.Transactions.UID.next();
        mTagStack.push(uid);
        final State mainState = State.from(mainFragment);
        mStateStack.push(mainState);
        // Trims from index 1 so the root entry at index 0 is kept. With a limit of 5, pushing f
        // onto [a,b,c,d,e] gives [a,b,c,d,e,f], and b is removed, leaving [a,c,d,e,f].
        while (mTagStack.size() > BACKSTACK_MAX_DEPTH) {
            String tag = mTagStack.remove(1);
            State state = mStateStack.remove(1);
            mainFrag = findFragmentByTag("FRAGMENT_MAIN" + tag);
            if (mainFrag != null) {
                transaction.remove(mainFrag);
            }
            Fragment optionsFrag = findFragmentByTag("FRAGMENT_OPTIONS" + tag);
            if (optionsFrag != null) {
                transaction.remove(optionsFrag);
            }
        }
        // Reaching a selector end point collapses the selector flow below it. Starting just under
        // the new top, consecutive SELECTOR, SELECTOR_STEP and SELECTOR_END_POINT entries are
        // removed. For [N,S,St,E], St and then S are removed, the loop stops at N, and the result
        // is [N,E].
        if (mainState == State.SELECTOR_END_POINT) {
            int i = mTagStack.size() - 1;
            while (i > 0) {
                // Pre-decrementing means the first check is size-2, so the new entry itself is
                // skipped. Removing index i does not shift the entries below it, so the next check
                // at i-1 is still correct.
                String tag = mTagStack.get(--i);
                State state = mStateStack.get(i);
                if (state == State.SELECTOR_STEP ||
                        state == State.SELECTOR ||
                        state == State.SELECTOR_END_POINT) {
                    mTagStack.remove(i);
                    mStateStack.remove(i);
                    Fragment stepMainFrag = findFragmentByTag("FRAGMENT_MAIN" + tag);
                    if (stepMainFrag != null) {
                        transaction.remove(stepMainFrag);
                    }
                    Fragment optionsFrag = findFragmentByTag("FRAGMENT_OPTIONS" + tag);
                    if (optionsFrag != null) {
                        transaction.remove(optionsFrag);
                    }
                } else {
                    break;
                }
            }
        }
        // Links the options fragment to its main fragment, so the options fragment can reach it
        // through getTargetFragment.
        optionsFragment.setTargetFragment(mainFragment, 0);
        // commitAllowingStateLoss lets the push go through even after the activity has saved its
        // state.
        return transaction
                .add(R.id.main_fragment, mainFragment, "FRAGMENT_MAIN" + uid)
                .add(R.id.options_fragment, optionsFragment, "FRAGMENT_OPTIONS" + uid)
                .commitAllowingStateLoss();
    }

    public Fragment findFragmentById(int id) {
        return mSuperFragmentManager.findFragmentById(id);
    }

    public Fragment findFragmentByTag(String tag) {
        return mSuperFragmentManager.findFragmentByTag(tag);
    }

    public void executePendingTransactions() {
        mSuperFragmentManager.executePendingTransactions();
    }

    /**
     * The bottom entry is never popped, so at least one pair stays on screen.
     */
    public void popBackStack() {
        if (mTagStack.size() > 1) {
            // Flushes earlier commits so that fragments added by a recent push can be found by tag
            // below.
            executePendingTransactions();
            FragmentTransaction transaction = beginTransaction();
            String tag = mTagStack.pop();
            State state = mStateStack.pop();
            Fragment mainFrag = findFragmentByTag("FRAGMENT_MAIN" + tag);
            if (mainFrag != null) {
                transaction.remove(mainFrag);
            }
            Fragment optionsFrag = findFragmentByTag("FRAGMENT_OPTIONS" + tag);
            if (optionsFrag != null) {
                transaction.remove(optionsFrag);
            }
            String newTag = mTagStack.peek();
            String currentTag = mTagStack.peek();
            Fragment newMainFrag = findFragmentByTag("FRAGMENT_MAIN" + newTag);
            if (newMainFrag != null) {
                // Reattaches the pair that push detached when this popped pair was added.
                transaction.attach(newMainFrag);
            }
            Fragment newOptionsFrag = findFragmentByTag("FRAGMENT_OPTIONS" + newTag);
            if (newOptionsFrag != null) {
                transaction.attach(newOptionsFrag);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The root entry does not count, so one entry gives 0 and an empty stack gives -1.
     */
    public int getStackEntryCount() {
        return mTagStack.size() - 1;
    }

    public void putFragment(Bundle bundle, String key, Fragment fragment) {
        mSuperFragmentManager.putFragment(bundle, key, fragment);
    }

    public Fragment getFragment(Bundle bundle, String key) {
        return mSuperFragmentManager.getFragment(bundle, key);
    }

    public List<Fragment> getFragments() {
        return mSuperFragmentManager.getFragments();
    }

    public Fragment.SavedState saveFragmentInstanceState(Fragment fragment) {
        return mSuperFragmentManager.saveFragmentInstanceState(fragment);
    }

    public boolean isDestroyed() {
        return mSuperFragmentManager.isDestroyed();
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        mSuperFragmentManager.dump(prefix, fd, writer, args);
    }

    @fr.talrira.core.NotNull
    public FragmentManager getChildFragmentManager() {
        // Pending adds are executed first so that a just-committed menu fragment appears in
        // getFragments().
        mSuperFragmentManager.executePendingTransactions();
        // Returns the child manager of the first MenuFragment or MenusFragment found, and throws
        // if none is present.
        for (Fragment f : mSuperFragmentManager.getFragments()) {
            if (f instanceof MenuFragment || f instanceof MenusFragment) {
                return f.getChildFragmentManager();
            }
        }
        throw new RuntimeException("Could not find MenuFragment.");
    }

    @Override
    public Bundle toBundle() {
        // Writes the two stacks bottom to top under the keys that the constructor reads back.
        Bundle b = new Bundle();
        b.putStringArray("TAGS", mTagStack.toArray(new String[mTagStack.size()]));
        b.putStringArray("STATES", State.toStrings(mStateStack));
        return b;
    }
}
