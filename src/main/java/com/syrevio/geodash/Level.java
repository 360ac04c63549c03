/*
 * Holds a level in memory as plain public fields and converts it to and from JSON text. parse
 * builds a Level through parseObj and parseTrig, turning name strings into indexes with indexOf;
 * toJson walks the same model through objJson and trigJson, turning indexes back into names with
 * clamp. Both directions share the static name tables, so an index stored in Settings, Obj or Trig
 * means the entry at that position, and the P_ and T_ constants name positions in PORTALS and
 * TRIGS. Errors are caught rather than thrown: parse returns whatever it read so far, and toJson
 * falls back to the text kept in raw.
 */
package com.syrevio.geodash;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Internal level model: settings, objects, triggers.
public class Level {
    /**
     * When the JSON has no Settings object, every field keeps the initial value declared in
     * Settings.
     */
    public Settings settings = new Settings();
    /**
     * toJson writes objects in this list's order. An entry's trig is set by parseObj only when its
     * JSON object holds a Trigger object.
     */
    public List<Obj> objects = new ArrayList<>();
    /**
     * The exact text given to parse, kept even when parsing fails. toJson returns it when building
     * JSON throws, or "{}" if it is null. It stays empty for levels not made by parse.
     */
    public String raw = "";

    /**
     * Each P_ value is the index of the matching name in PORTALS. For example, P_GUP=9 is
     * "GravityUp" and P_TP=25 is its last entry.
     */
    public static final int P_NONE=0,P_CUBE=1,P_SHIP=2,P_BALL=3,P_UFO=4,P_WAVE=5,P_ROBOT=6,P_SPIDER=7,P_WORM=8,
            P_GUP=9,P_GDOWN=10,P_GTOG=11,P_MINI=12,P_BIG=13,P_DUAL=14,P_SINGLE=15,P_MIRROR=16,P_UNMIRROR=17,
            P_S05=18,P_S1=19,P_S2=20,P_S3=21,P_S4=22,P_S5=23,P_S6=24,P_TP=25;
    /**
     * Each T_ value, 0 through 73, is the index of the matching name among the 74 in TRIGS. For
     * example, T_CAMERA=23 is "Camera". A new trigger type needs a constant and a name at the same
     * position.
     */
    public static final int T_MOVE=0,T_ROTATE=1,T_SCALE=2,T_ALPHA=3,T_TOGGLE=4,T_SPAWN=5,T_STOP=6,T_PULSE=7,
            T_COLOR=8,T_BG=9,T_GROUND=10,T_SHAKE=11,T_FOLLOW=12,T_FOLLOWY=13,T_ANIMATE=14,T_TOUCH=15,T_COUNT=16,
            T_ICOUNT=17,T_PICKUP=18,T_COLLISION=19,T_ICOLLISION=20,T_RANDOM=21,T_TIMER=22,T_CAMERA=23,T_ZOOM=24,
            T_SONG=25,T_GRAVITY=26,T_TELEPORT=27,T_ONDEATH=28,T_TRAIL=29,T_HIDE=30,T_SHOW=31,T_OPTIONS=32,
            T_CHECKPOINT=33,T_END=34,T_REVERSE=35,T_KEYFRAME=36,T_SPEED=37,T_GRADIENT=38,T_PARTICLES=39,
            T_SHOCK=40,T_CHROMATIC=41,T_PIXELATE=42,T_GLITCH=43,T_INVERT=44,T_GRAY=45,T_BLUR=46,T_VIGNETTE=47,
            T_TIMEWARP=48,T_AREAMOVE=49,T_AREAROT=50,T_AREASCALE=51,T_AREAFADE=52,T_AREATINT=53,T_SEQUENCE=54,
            T_ADVFOLLOW=55,T_CAMEDGE=56,T_CAMGUIDE=57,T_CAMSTATIC=58,T_CAMROTATE=59,T_EVENT=60,T_RESET=61,
            T_ITEMEDIT=62,T_ITEMCMP=63,T_PERSIST=64,T_TOGGLEBLOCK=65,T_LINKVIS=66,T_SFX=67,T_EDITSONG=68,
            T_GPOFFSET=69,T_ROTGAMEPLAY=70,T_ENTER=71,T_FLASH=72,T_BUMP=73;

    /**
     * These tables act as both enum and wire format: parse maps names to positions and toJson maps
     * positions back. Reordering an entry therefore changes the meaning of stored indexes and of
     * the P_ and T_ constants.
     */
    public static final String[] PORTALS = {"None","ModeCube","ModeShip","ModeBall","ModeUfo","ModeWave","ModeRobot","ModeSpider","ModeWorm","GravityUp","GravityDown","GravityToggle","Mini","Big","Dual","Single","Mirror","Unmirror","SpeedSlow","SpeedNormal","SpeedFast","SpeedFaster","SpeedFastest","SpeedHyper","SpeedUltra","Teleport"};
    public static final String[] ORBS = {"Yellow","Pink","Blue","Green","Red","Black","Dash","GravityDash","Spider","Toggle"};
    public static final String[] PADS = {"Yellow","Pink","Blue","Red","Spider"};
    /**
     * MODES is indexed by Settings.startMode and Trig.optMode.
     */
    public static final String[] MODES = {"Cube","Ship","Ball","Ufo","Wave","Robot","Spider","Worm"};
    /** Easing names by code, as Trig.easing lists them. */
    static final String[] EASINGS = {"None","EaseInOut","EaseIn","EaseOut","ElasticInOut","ElasticIn","ElasticOut","BounceInOut","BounceIn","BounceOut","ExponentialInOut","SineInOut","BackInOut"};
    /**
     * Index 1, "Normal", is the fallback for startSpeed and Trig.speed.
     */
    public static final String[] SPEEDS = {"Slow","Normal","Fast","Faster","Fastest","Hyper","Ultra"};
    public static final String[] DIFFS = {"NA","Auto","Easy","Normal","Hard","Harder","Insane","EasyDemon","MediumDemon","HardDemon","InsaneDemon","ExtremeDemon"};
    /**
     * Trig.type indexes this table. An unknown type name that is not a number parses as 0, "Move".
     */
    public static final String[] TRIGS = {"Move","Rotate","Scale","Alpha","Toggle","Spawn","Stop","Pulse","Color","BgColor","GroundColor","Shake","Follow","FollowPlayerY","Animate","Touch","Count","InstantCount","Pickup","Collision","InstantCollision","Random","Timer","Camera","CameraZoom","Song","Gravity","Teleport","OnDeath","Trail","HidePlayer","ShowPlayer","Options","Checkpoint","End","Reverse","Keyframe","SpeedChange","Gradient","Particles","Shockwave","Chromatic","Pixelate","Glitch","InvertColor","Grayscale","Blur","Vignette","TimeWarp","AreaMove","AreaRotate","AreaScale","AreaFade","AreaTint","Sequence","AdvancedFollow","CameraEdge","CameraGuide","CameraStatic","CameraRotate","Event","Reset","ItemEdit","ItemCompare","PersistentItem","ToggleBlock","LinkVisible","Sfx","EditSong","GameplayOffset","RotateGameplay","EnterEffect","Flash","Bump"};

    /**
     * Looks s up case-insensitively, then tries it as a plain integer, and otherwise returns def.
     * For example, indexOf(SPEEDS,"fast",1) gives 2, "4" gives 4 and "quick" gives 1. A numeric
     * string is returned without a range check, so "99" yields 99, and toJson later writes entry
     * 0's name for it.
     */
    static int indexOf(String[] a, String s, int def){
        // A null name yields def without scanning the table.
        if (s == null) return def;
        for(int i=0;i<a.length;i++) if(a[i].equalsIgnoreCase(s)) return i;
        // Any parse failure gives def. Negative numbers are accepted as they are.
        try{ return Integer.parseInt(s);}catch(Exception e){ return def; }
    }

    /**
     * Computes the level's right extent: the largest object x plus 30, but never less than 1200.
     * An empty list gives 1200, and objects at x=1500 and x=900 give 1530. toJson writes this
     * value as LengthUnits.
     */
    public double rightEdge(){ double r=1200; for(Obj o:objects){ double e=o.x+30; if(e>r) r=e; } return r; }

    /**
     * startMode, startSpeed and difficulty are indexes into MODES, SPEEDS and DIFFS.
     */
    public static class Settings {
        public String name="Уровень", desc="", author="";
        public int startMode=0, startSpeed=1, difficulty=0;
        public boolean startMini, startDual, startMirror, startGravityUp;
        public boolean twoPlayer, reverse, platformerFreeMove, multiplayer; public int maxPlayers=4;
        public int songId=0; public String songName=""; public String songArtist="";
        /**
         * parse reads lengthUnits, but toJson writes rightEdge() in its place, so a value set here
         * is not saved.
         */
        public double songOffset=0, gravityScale=1, lengthUnits=0;
        public int bgColor=0xFF2040A0, groundColor=0xFF1A2E80, lineColor=0xFFFFFFFF, objColor=0xFF000000, obj2Color=0xFFFFFFFF;
        public int version=1, serverId=0; public String localId=""; public String password="";
        public int copyMode=0; public String copyPassword="";
        public int bgId=1, groundId=1; public boolean isCopy=false; public int copiedFrom=0; public String copiedAuthor="";
    }

    /**
     * portal, orb and pad are indexes into PORTALS, ORBS and PADS. An id of 0 or below gets a
     * number assigned when toJson writes the object.
     */
    public static class Obj {
        public int id, typeId=1, zOrder;
        public double x,y,rotation, scaleX=1, scaleY=1; public boolean flipX, flipY;
        public int baseColor=1, detailColor=2; public double opacity=1;
        /**
         * The empty default for groups is left out of the JSON entirely. Likewise text, coinIndex
         * and imageId are written only when non-empty or non-zero.
         */
        public int portal=0, orb=0, pad=0; public int[] groups=new int[]{}; public String text=""; public int imageId=0;
        public int coinIndex=0; public double teleportTargetY=0;
        /**
         * objJson writes this as a nested Trigger object when it is non-null.
         */
        public Trig trig;
    }

    /**
     * type indexes TRIGS, speed indexes SPEEDS, optMode indexes MODES and easing indexes EASINGS.
     * All other fields are written and read as raw numbers, booleans or strings.
     */
    public static class Trig {
        public int type=0;
        public boolean blending, activate=true, pulseToGroup=true;
        public int targetGroup=0, centerGroup=0, trueGroup=0, falseGroup=0, colorChannel=1, color=0xFFFFFFFF;
        public double moveX=0,moveY=0,duration=0.5,degrees=0, scaleX=1,scaleY=1, opacity=1, fadeTime=0.5,
                pulseIn=0,pulseHold=0.2,pulseOut=0.3, shakeStrength=10,shakeInterval=0.05,
                followX=1,followY=1,followMax=0, chance=50,timerSeconds=1,
                camOffX=0,camOffY=0,camZoom=1,songVolume=1,songStart=0, gravityMul=1, teleportY=0,
                spawnDelay=0, easeRate=2;
        public int easing=0; // 0 None,1 EaseInOut,2 EaseIn,3 EaseOut,4 ElasticInOut,5 ElasticIn,6 ElasticOut,
                             // 7 BounceInOut,8 BounceIn,9 BounceOut,10 ExpInOut,11 SineInOut,12 BackInOut
        public int itemId=1, count=1, targetCount=1, compare=0, blockA=0, groupB=0, gravityDir=0, songId=0, speed=1, eventId=0;
        public boolean multiTrigger, touchTriggered, spawnTriggered, camStatic, songLoop, countMulti;
        public boolean optChangeMode, optMini, optDual, optMirror; public int optMode=0;
        public double fxStrength=0.6, areaRadius=300, timeScale=1, stepDelay=0.25;
        public int color2=0xFF000000; public String sfxName="click";
    }

    // ---- Serialization ----
    public String toJson(){
        // Everything is built inside one try. If any step throws (org.json's put rejects NaN and
        // infinite doubles), the result is the raw text kept from parse, or "{}" if raw is null.
        try{
            // Format is always written as 1, and parse never reads it.
            JSONObject root=new JSONObject(); root.put("Format",1);
            JSONObject s=new JSONObject(); Settings st=settings;
            s.put("Name",st.name); s.put("Description",st.desc); s.put("Author",st.author);
            // clamp turns an out-of-range index into 0, so a startMode of 9 is written as "Cube"
            // rather than failing.
            s.put("StartMode",MODES[clamp(st.startMode,MODES.length)]); s.put("StartSpeed",SPEEDS[clamp(st.startSpeed,SPEEDS.length)]);
            s.put("StartMini",st.startMini); s.put("StartDual",st.startDual); s.put("StartMirror",st.startMirror); s.put("StartGravityUp",st.startGravityUp);
            s.put("Difficulty",DIFFS[clamp(st.difficulty,DIFFS.length)]);
            s.put("SongId",st.songId); s.put("SongName",st.songName); s.put("SongArtist",st.songArtist); s.put("SongOffsetSec",st.songOffset);
            s.put("BgColor",st.bgColor); s.put("GroundColor",st.groundColor); s.put("LineColor",st.lineColor); s.put("ObjColor",st.objColor); s.put("Obj2Color",st.obj2Color);
            s.put("TwoPlayer",st.twoPlayer); s.put("ReverseGameplay",st.reverse); s.put("PlatformerFreeMove",st.platformerFreeMove);
            s.put("Multiplayer",st.multiplayer); s.put("MaxPlayers",st.maxPlayers);
            // LengthUnits is recomputed from the objects on each call, not copied from
            // settings.lengthUnits.
            s.put("GravityScale",st.gravityScale); s.put("LengthUnits",rightEdge());
            // Server/online linkage fields
            s.put("Version",st.version); s.put("LocalId",st.localId); s.put("ServerId",st.serverId);
            s.put("Password",st.password); s.put("CopyMode",st.copyMode); s.put("CopyPassword",st.copyPassword);
            s.put("BgId",st.bgId); s.put("GroundId",st.groundId); s.put("IsCopy",st.isCopy); s.put("CopiedFrom",st.copiedFrom); s.put("CopiedAuthor",st.copiedAuthor);
            root.put("Settings",s);
            // Objects without an id get sequential ids from a counter starting past the largest id
            JSONArray arr=new JSONArray(); int id=1; for(Obj o:objects) id=Math.max(id,o.id+1);
            // Objects with an id above 0 keep it, and the others take successive counter values,
            // so in that example the id-0 object is written as 8. The assigned id is not stored
            // back in the Obj, so each call numbers them again. Two objects sharing a positive id
            // are both written with it.
            for(Obj o:objects){ int nid=o.id>0?o.id:(id++); arr.put(objJson(o,o.id>0?o.id:nid)); }
            root.put("Objects",arr);
            return root.toString();
        }catch(Exception e){ return raw==null?"{}":raw; }
    }

    /**
     * Uses id when it is positive, otherwise the object's own id. Exceptions are swallowed, so the
     * result holds only the keys put before a failure. If trigJson throws, no Trigger key is
     * written.
     */
    static JSONObject objJson(Obj o,int id){
        JSONObject j=new JSONObject();
        try{
            j.put("Id",id>0?id:o.id); j.put("TypeId",o.typeId); j.put("X",o.x); j.put("Y",o.y);
            j.put("Rotation",o.rotation); j.put("ScaleX",o.scaleX); j.put("ScaleY",o.scaleY);
            j.put("FlipX",o.flipX); j.put("FlipY",o.flipY); j.put("ZOrder",o.zOrder); j.put("BaseColorChannel",o.baseColor); j.put("DetailColorChannel",o.detailColor); j.put("Opacity",o.opacity);
            // An empty groups array writes no Groups key, and parseObj then keeps its empty
            // default, so an empty list round-trips.
            if(o.groups.length>0){ JSONArray g=new JSONArray(); for(int x:o.groups)g.put(x); j.put("Groups",g); }
            // Indexes outside a table's range are written as entry 0; for example, an orb of 12
            // becomes "Yellow".
            j.put("Portal",PORTALS[clamp(o.portal,PORTALS.length)]); j.put("Orb",ORBS[clamp(o.orb,ORBS.length)]); j.put("Pad",PADS[clamp(o.pad,PADS.length)]);
            // Optional keys are written only when set. parseObj reads a missing key back as 0 or
            // "", the same values.
            if(o.coinIndex!=0) j.put("CoinIndex",o.coinIndex);
            if(o.teleportTargetY!=0) j.put("TeleportTargetY",o.teleportTargetY);
            if(o.text!=null && !o.text.isEmpty()) j.put("Text",o.text);
            if(o.imageId!=0) j.put("ImageId",o.imageId);
            if(o.trig!=null) j.put("Trigger",trigJson(o.trig));
        }catch(Exception ignore){}
        return j;
    }

    /**
     * Writes every Trig field unconditionally, mapping the four index fields through their name
     * tables. Exceptions propagate to objJson, which then leaves out the Trigger key.
     */
    static JSONObject trigJson(Trig t) throws Exception{
        JSONObject j=new JSONObject();
        j.put("Type",TRIGS[clamp(t.type,TRIGS.length)]); j.put("TargetGroup",t.targetGroup);
        j.put("MoveX",t.moveX); j.put("MoveY",t.moveY); j.put("Duration",t.duration); j.put("Degrees",t.degrees);
        j.put("ScaleX",t.scaleX); j.put("ScaleY",t.scaleY); j.put("Opacity",t.opacity); j.put("Activate",t.activate);
        j.put("SpawnDelay",t.spawnDelay);
        j.put("MultiTrigger",t.multiTrigger); j.put("TouchTriggered",t.touchTriggered); j.put("SpawnTriggered",t.spawnTriggered);
        j.put("ColorChannel",t.colorChannel); j.put("Color",t.color); j.put("FadeTime",t.fadeTime);
        j.put("PulseFadeIn",t.pulseIn); j.put("PulseHold",t.pulseHold); j.put("PulseFadeOut",t.pulseOut); j.put("PulseToGroup",t.pulseToGroup);
        j.put("ShakeStrength",t.shakeStrength); j.put("ShakeInterval",t.shakeInterval);
        j.put("ItemId",t.itemId); j.put("Count",t.count); j.put("TargetCount",t.targetCount);
        j.put("GroupB",t.groupB); j.put("BlockA",t.blockA); j.put("Chance",t.chance); j.put("TimerSeconds",t.timerSeconds);
        j.put("CamZoom",t.camZoom); j.put("SongId",t.songId); j.put("GravityDir",t.gravityDir); j.put("TeleportY",t.teleportY);
        j.put("Speed",SPEEDS[clamp(t.speed,SPEEDS.length)]);
        // An easing outside 0..12 is written as "None".
        j.put("Easing",EASINGS[clamp(t.easing,EASINGS.length)]); j.put("EaseRate",t.easeRate);
        j.put("FollowXMod",t.followX); j.put("FollowYMod",t.followY); j.put("FollowMaxSpeed",t.followMax); j.put("CountMultiActivate",t.countMulti);
        j.put("CamOffsetX",t.camOffX); j.put("CamOffsetY",t.camOffY); j.put("CamStatic",t.camStatic);
        j.put("SongVolume",t.songVolume); j.put("SongStartSec",t.songStart); j.put("SongLoop",t.songLoop); j.put("GravityMul",t.gravityMul);
        j.put("OptChangeMode",t.optChangeMode); j.put("OptMode",MODES[clamp(t.optMode,MODES.length)]);
        j.put("OptMini",t.optMini); j.put("OptDual",t.optDual); j.put("OptMirror",t.optMirror);
        j.put("FxStrength",t.fxStrength); j.put("AreaRadius",t.areaRadius); j.put("TimeScale",t.timeScale); j.put("StepDelay",t.stepDelay);
        j.put("Color2",t.color2); j.put("EventId",t.eventId); j.put("Compare",t.compare); j.put("TrueGroup",t.trueGroup); j.put("FalseGroup",t.falseGroup);
        j.put("SfxName",t.sfxName); j.put("CenterGroup",t.centerGroup); j.put("Blending",t.blending);
        return j;
    }

    /**
     * Never throws. Malformed text, or a root that is not a JSON object, is caught and yields a
     * Level holding defaults plus whatever was read before the failure.
     */
    public static Level parse(String json){
        // raw is set before parsing starts, so it survives a failure and toJson can give the text
        // back.
        Level lv=new Level(); lv.raw=json;
        try{
            JSONObject root=new JSONObject(json);
            JSONObject s=root.optJSONObject("Settings");
            if(s!=null){
                // Each field takes its JSON value or the fallback in the call. The name and the
                // five colors fall back to Settings' initial values.
                Settings st=lv.settings; st.name=s.optString("Name",st.name); st.desc=s.optString("Description",""); st.author=s.optString("Author","");
                // Names map to indexes case-insensitively, and unknown names fall back to 0
                // ("Cube") and 1 ("Normal").
                st.startMode=indexOf(MODES,s.optString("StartMode","Cube"),0); st.startSpeed=indexOf(SPEEDS,s.optString("StartSpeed","Normal"),1);
                st.difficulty=indexOf(DIFFS,s.optString("Difficulty","NA"),0);
                st.startMini=s.optBoolean("StartMini"); st.startDual=s.optBoolean("StartDual"); st.startMirror=s.optBoolean("StartMirror"); st.startGravityUp=s.optBoolean("StartGravityUp");
                st.twoPlayer=s.optBoolean("TwoPlayer"); st.reverse=s.optBoolean("ReverseGameplay"); st.platformerFreeMove=s.optBoolean("PlatformerFreeMove",false);
                st.multiplayer=s.optBoolean("Multiplayer",false); st.maxPlayers=s.optInt("MaxPlayers",4);
                st.songId=s.optInt("SongId",0); st.songName=s.optString("SongName",""); st.songArtist=s.optString("SongArtist","");
                // lengthUnits is stored here, but toJson writes rightEdge() instead.
                st.songOffset=s.optDouble("SongOffsetSec",0); st.gravityScale=s.optDouble("GravityScale",1); st.lengthUnits=s.optDouble("LengthUnits",0);
                st.bgColor=s.optInt("BgColor",st.bgColor); st.groundColor=s.optInt("GroundColor",st.groundColor); st.lineColor=s.optInt("LineColor",st.lineColor);
                st.objColor=s.optInt("ObjColor",st.objColor); st.obj2Color=s.optInt("Obj2Color",st.obj2Color);
                st.version=s.optInt("Version",1); st.serverId=s.optInt("ServerId",0); st.localId=s.optString("LocalId",""); st.password=s.optString("Password","");
                st.copyMode=s.optInt("CopyMode",0); st.copyPassword=s.optString("CopyPassword","");
                st.bgId=s.optInt("BgId",1); st.groundId=s.optInt("GroundId",1);
                st.isCopy=s.optBoolean("IsCopy",false); st.copiedFrom=s.optInt("CopiedFrom",0); st.copiedAuthor=s.optString("CopiedAuthor","");
            }
            JSONArray arr=root.optJSONArray("Objects");
            if(arr!=null) for(int i=0;i<arr.length();i++){
                // Entries that are not JSON objects are skipped instead of failing the whole list.
                JSONObject oj=arr.optJSONObject(i); if(oj==null) continue;
                lv.objects.add(parseObj(oj));
            }
        }catch(Exception ignore){}
        return lv;
    }

    /**
     * Every key is optional, and a missing key takes the same default that Obj starts with.
     */
    static Obj parseObj(JSONObject j){
        Obj o=new Obj();
        o.id=j.optInt("Id",0); o.typeId=j.optInt("TypeId",1); o.x=j.optDouble("X",0); o.y=j.optDouble("Y",0);
        o.rotation=j.optDouble("Rotation",0); o.scaleX=j.optDouble("ScaleX",1); o.scaleY=j.optDouble("ScaleY",1);
        // A zero scale, whether missing or explicit, is replaced by 1, so a saved scale of 0 does
        // not survive a round trip.
        if(o.scaleX==0)o.scaleX=1; if(o.scaleY==0)o.scaleY=1;
        o.flipX=j.optBoolean("FlipX"); o.flipY=j.optBoolean("FlipY"); o.zOrder=j.optInt("ZOrder",0);
        o.baseColor=j.optInt("BaseColorChannel",1); o.detailColor=j.optInt("DetailColorChannel",2); o.opacity=j.optDouble("Opacity",1);
        // Unknown or missing names give index 0, while numeric strings pass through indexOf
        // unchecked.
        o.portal=indexOf(PORTALS,j.optString("Portal","None"),0); o.orb=indexOf(ORBS,j.optString("Orb","Yellow"),0); o.pad=indexOf(PADS,j.optString("Pad","Yellow"),0);
        o.coinIndex=j.optInt("CoinIndex",0);
        o.teleportTargetY=j.optDouble("TeleportTargetY",0);
        o.text=j.optString("Text","");
        o.imageId=j.optInt("ImageId",0);
        JSONArray g=j.optJSONArray("Groups");
        // The array keeps its JSON length, and entries that optInt cannot read as numbers become
        // 0.
        if(g!=null){ o.groups=new int[g.length()]; for(int i=0;i<g.length();i++) o.groups[i]=g.optInt(i); }
        // A Trigger value that is not an object leaves trig null.
        JSONObject t=j.optJSONObject("Trigger"); if(t!=null) o.trig=parseTrig(t);
        return o;
    }

    /**
     * Each fallback here equals the initial value declared in Trig, so a missing key leaves the
     * same value as a fresh Trig. The Type falls back to "Move", index 0.
     */
    static Trig parseTrig(JSONObject t){
        Trig tr=new Trig();
        tr.type=indexOf(TRIGS,t.optString("Type","Move"),0);
        tr.fxStrength=t.optDouble("FxStrength",0.6); tr.areaRadius=t.optDouble("AreaRadius",300);
        tr.timeScale=t.optDouble("TimeScale",1); tr.stepDelay=t.optDouble("StepDelay",0.25);
        tr.color2=t.optInt("Color2",0xFF000000); tr.eventId=t.optInt("EventId",0);
        tr.compare=t.optInt("Compare",0); tr.trueGroup=t.optInt("TrueGroup",0); tr.falseGroup=t.optInt("FalseGroup",0);
        tr.sfxName=t.optString("SfxName","click");
        tr.targetGroup=t.optInt("TargetGroup",0); tr.centerGroup=t.optInt("CenterGroup",0);
        tr.moveX=t.optDouble("MoveX",0); tr.moveY=t.optDouble("MoveY",0); tr.duration=t.optDouble("Duration",0.5);
        tr.easing=indexOf(EASINGS,t.optString("Easing","None"),0);
        tr.easeRate=t.optDouble("EaseRate",2);
        tr.degrees=t.optDouble("Degrees",0); tr.scaleX=t.optDouble("ScaleX",1); tr.scaleY=t.optDouble("ScaleY",1);
        tr.opacity=t.optDouble("Opacity",1); tr.activate=t.optBoolean("Activate",true);
        tr.spawnDelay=t.optDouble("SpawnDelay",0);
        tr.multiTrigger=t.optBoolean("MultiTrigger"); tr.touchTriggered=t.optBoolean("TouchTriggered"); tr.spawnTriggered=t.optBoolean("SpawnTriggered");
        tr.colorChannel=t.optInt("ColorChannel",1); tr.color=t.optInt("Color",0xFFFFFFFF); tr.fadeTime=t.optDouble("FadeTime",0.5); tr.blending=t.optBoolean("Blending");
        tr.pulseIn=t.optDouble("PulseFadeIn",0); tr.pulseHold=t.optDouble("PulseHold",0.2); tr.pulseOut=t.optDouble("PulseFadeOut",0.3); tr.pulseToGroup=t.optBoolean("PulseToGroup",true);
        tr.shakeStrength=t.optDouble("ShakeStrength",10); tr.shakeInterval=t.optDouble("ShakeInterval",0.05);
        tr.followX=t.optDouble("FollowXMod",1); tr.followY=t.optDouble("FollowYMod",1); tr.followMax=t.optDouble("FollowMaxSpeed",0);
        tr.itemId=t.optInt("ItemId",1); tr.count=t.optInt("Count",1); tr.targetCount=t.optInt("TargetCount",1); tr.countMulti=t.optBoolean("CountMultiActivate");
        tr.blockA=t.optInt("BlockA",0); tr.groupB=t.optInt("GroupB",0);
        tr.chance=t.optDouble("Chance",50); tr.timerSeconds=t.optDouble("TimerSeconds",1);
        tr.camOffX=t.optDouble("CamOffsetX",0); tr.camOffY=t.optDouble("CamOffsetY",0); tr.camZoom=t.optDouble("CamZoom",1); tr.camStatic=t.optBoolean("CamStatic");
        tr.songId=t.optInt("SongId",0); tr.songVolume=t.optDouble("SongVolume",1); tr.songStart=t.optDouble("SongStartSec",0); tr.songLoop=t.optBoolean("SongLoop");
        tr.gravityDir=t.optInt("GravityDir",0); tr.gravityMul=t.optDouble("GravityMul",1); tr.teleportY=t.optDouble("TeleportY",0);
        // The speed name maps to a SPEEDS index, with 1 ("Normal") as the fallback.
        tr.speed=indexOf(SPEEDS,t.optString("Speed","Normal"),1);
        tr.optChangeMode=t.optBoolean("OptChangeMode"); tr.optMode=indexOf(MODES,t.optString("OptMode","Cube"),0);
        tr.optMini=t.optBoolean("OptMini"); tr.optDual=t.optBoolean("OptDual"); tr.optMirror=t.optBoolean("OptMirror");
        return tr;
    }

    /**
     * Maps any index outside 0..n-1 to 0, not to the nearest bound: clamp(7,7) and clamp(-1,7)
     * both give 0, while clamp(6,7) gives 6. It is used only to pick the name to write, so the
     * stored index itself is left unchanged.
     */
    static int clamp(int i,int n){ return (i<0||i>=n)?0:i; }
}
