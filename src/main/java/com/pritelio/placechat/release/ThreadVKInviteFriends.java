/*
 * Posts an invite message with a link attachment to the VK walls of the given owner ids, on a
 * background daemon thread. The Runnable passed to Thread splits the ids with Utils.chopped(...,
 * 2), posts to every id in a group, then waits 10 seconds before the next group; nothing runs
 * until start() is called.
 */
package com.pritelio.placechat.release;

import android.content.Context;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

public class ThreadVKInviteFriends extends Thread
{
    Context context;
    ArrayList<ArrayList<String>> vkInRequests;

    public ThreadVKInviteFriends(final ArrayList<String> vkInRequests , final Context context ) {
        super(new Runnable() {

            @Override
            public void run() {
                // A null list makes the thread finish without posting.
                if( vkInRequests != null )
                {
                    ArrayList<ArrayList<String>> chopped = Utils.chopped(vkInRequests, 2);

                    for( ArrayList<String> lst : chopped)
                    {
                        for( String person : lst )
                        {
                            VKRequest post = VKApi.wall().post(VKParameters.from(VKApiConst.OWNER_ID, person, VKApiConst.MESSAGE, context.getResources().getString(R.string.invite_msg),"attachments","http://invite.example/?utm_medium=vk_post"));
                            post.secure = false;
                            post.useSystemLanguage = false;

                            // Success and failure are only printed; an error for one owner does
                            // not stop the remaining posts.
                            post.executeWithListener(new VKRequest.VKRequestListener() {
                                @Override
                                public void onComplete(VKResponse response) {
                                    System.out.println("VK request send ____ OK" );
                                }

                                @Override
                                public void onError(VKError error) {
                                    System.out.println("VK request send ____ ERROR:"+ error.toString() );
                                }
                            });
                        }

                        try
                        {
                            // An interrupt is printed and the loop goes on with the next group, so
                            // interrupting does not stop the thread.
                            Thread.sleep(  10000 );
                        }catch( InterruptedException ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        // Daemon, so a pending run does not keep the VM from exiting.
        this.setDaemon(true);
    }
}
