package it.android.ChatBox;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int group=0x7f020000;
        public static final int list_item_color=0x7f020001;
        public static final int list_item_sel_color=0x7f020002;
        public static final int list_selector=0x7f020003;
        public static final int microphone_disabled_image=0x7f020004;
        public static final int microphone_normal_image=0x7f020005;
        public static final int pchat=0x7f020006;
        public static final int phone_pick_up=0x7f020007;
        public static final int phone_speaker=0x7f020008;
        public static final int room=0x7f020009;
        public static final int sfs_app_logo=0x7f02000a;
        public static final int small_user_yellow=0x7f02000b;
    }
    public static final class id {
        public static final int button_send=0x7f05000d;
        public static final int button_sendp=0x7f050012;
        public static final int connect_dialog_layout_root=0x7f050000;
        public static final int create_room_layout_root=0x7f050003;
        public static final int detailss=0x7f050013;
        public static final int imageView1=0x7f050004;
        public static final int imageView2=0x7f050014;
        public static final int layout_chat=0x7f050009;
        public static final int layout_chatp=0x7f05000e;
        public static final int list_room=0x7f050016;
        public static final int list_users=0x7f050015;
        public static final int login_dialog_layout_root=0x7f050007;
        public static final int scroll_chat=0x7f05000a;
        public static final int scroll_chatp=0x7f05000f;
        public static final int text_chat=0x7f05000b;
        public static final int text_chatp=0x7f050010;
        public static final int text_message=0x7f05000c;
        public static final int text_messagep=0x7f050011;
        public static final int text_roomname=0x7f050005;
        public static final int text_roomnum=0x7f050006;
        public static final int text_server_ip=0x7f050001;
        public static final int text_server_port=0x7f050002;
        public static final int text_username=0x7f050008;
    }
    public static final class layout {
        public static final int connect_dialog=0x7f030000;
        public static final int create_room=0x7f030001;
        public static final int login_dialog=0x7f030002;
        public static final int main=0x7f030003;
        public static final int room_list_item=0x7f030004;
        public static final int user_list_item=0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int button_ok=0x7f040008;
        public static final int chat_room=0x7f040013;
        public static final int connect_dialog_connect=0x7f040003;
        public static final int connect_dialog_server_address=0x7f040001;
        public static final int connect_dialog_server_port=0x7f040002;
        public static final int connecting_dialog_connecting=0x7f040004;
        public static final int connection_error_dialog_connection_error=0x7f040009;
        public static final int connection_lost_dialog_connection_lost=0x7f040007;
        public static final int enter=0x7f04000e;
        public static final int exit=0x7f04000a;
        public static final int exit_button1=0x7f04000c;
        public static final int exit_button2=0x7f04000d;
        public static final int exit_message=0x7f04000b;
        public static final int leave=0x7f040011;
        public static final int login_dialog_login=0x7f040006;
        public static final int login_dialog_user_name=0x7f040005;
        public static final int login_error=0x7f040018;
        public static final int login_name=0x7f040016;
        public static final int login_title=0x7f040017;
        public static final int private_chat=0x7f04000f;
        public static final int private_mess=0x7f040015;
        public static final int private_voice=0x7f040010;
        public static final int public_chat=0x7f040012;
        public static final int room_create=0x7f04001b;
        public static final int room_create_mess=0x7f04001c;
        public static final int room_create_title=0x7f04001d;
        public static final int room_max=0x7f04001a;
        public static final int room_name=0x7f040019;
        public static final int send=0x7f04001e;
        public static final int user_room=0x7f040014;
    }
}
